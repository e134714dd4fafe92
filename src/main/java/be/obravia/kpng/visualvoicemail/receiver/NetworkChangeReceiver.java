/*
 * On every connectivity broadcast, restores scheduled alarms through Scheduler. If a network is
 * then available and PreferencesManager flags pending voicemail sync, it also schedules a message
 * download.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.Scheduler;

import co.selrania.android.utils.network.ConnectivityUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "obravia_vvm";

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.getInstance(context).log(TAG, "Connectivity changed !");

        // Runs before the connectivity check, so alarms are restored even when the connection was
        // just lost.
        Scheduler.getInstance(context).restoreAlarms();

        if (ConnectivityUtils.hasNetworkConnection(context) && PreferencesManager.getInstance(context).hasToSyncVoiceMails()) {
            DebugLogger.getInstance(context).log(TAG, "We need to sync voicemails");
            Scheduler.getInstance(context).scheduleDownloadMessages(false);
        }
    }
}
