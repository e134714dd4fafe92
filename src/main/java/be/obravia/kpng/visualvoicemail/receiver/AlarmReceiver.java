package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.obravia.kpng.visualvoicemail.manager.Scheduler;

/**
 * Receives the retry alarms Scheduler arms and lets it try the download again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Scheduler.getInstance(context.getApplicationContext()).onAlarmHit();
    }
}
