// Stand-in for Firebase JobDispatcher's JobService: the service the driver binds to run a job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    /**
     * Runs on the main thread. True when the work goes on in the background and jobFinished
     * follows; false when the job is done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when a run must stop before jobFinished; true asks for a retry. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        job.finished(needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    final class LocalBinder extends Binder {
        JobService getService() {
            return JobService.this;
        }
    }
}
