// Stand-in for Firebase JobDispatcher's GooglePlayDriver: runs jobs in this process instead of
// through Google Play services.
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A job waits for its trigger window and its network constraint, then the driver binds to its
 * service (action ACTION_EXECUTE) and calls onStartJob. A job whose tag is already waiting is
 * dropped. Jobs live in memory only.
 */
public final class GooglePlayDriver {
    private static final Set<String> sWaitingTags = Collections.synchronizedSet(new HashSet<String>());

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    void schedule(Job job) {
        if (sWaitingTags.add(job.tag)) {
            startAfter(job, job.trigger.windowStart * 1000L, 0);
        }
    }

    private void startAfter(final Job job, long delayMs, final int failures) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only ON_ANY_NETWORK is checked here; any other constraint a job names is
                // ignored, whereas the library also waits for those.
                if (!job.needs(Constraint.ON_ANY_NETWORK) || isOnline()) {
                    bind(job, failures);
                    return;
                }
                mContext.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (isOnline()) {
                            mContext.unregisterReceiver(this);
                            bind(job, failures);
                        }
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }, delayMs);
    }

    private boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void bind(final Job job, final int failures) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClassName(mContext, job.service.getName());
        mContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final ServiceConnection connection = this;
                sWaitingTags.remove(job.tag);
                JobParameters params = new JobParameters() {
                    @Override
                    void finished(boolean needsReschedule) {
                        if (needsReschedule && job.retryStrategy != null && sWaitingTags.add(job.tag)) {
                            startAfter(job, job.retryStrategy.backoffMillis(failures + 1), failures + 1);
                        }
                        mContext.unbindService(connection);
                    }
                };
                // This stub never calls onStopJob, even if the network drops during a run; the
                // library stops a running job whose constraints no longer hold.
                if (!((JobService.LocalBinder) binder).getService().onStartJob(params)) {
                    params.finished(false);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
