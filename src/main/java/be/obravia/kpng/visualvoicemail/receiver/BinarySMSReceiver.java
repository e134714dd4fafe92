/*
 * Handles incoming SMS broadcasts by rebuilding each PDU into a message. When the sender equals an
 * entry in the receiver_text_whitelist resource, the body goes to SmsManager.onMessageReceived.
 * The handler runs if the service is enabled, or if PreferencesManager holds a pending enable or
 * disable request. A true result from the handler aborts the broadcast, so lower-priority
 * receivers don't get it.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

public class BinarySMSReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extra = intent.getExtras();
		if (extra != null)
		{
			Object[] pdusObj = (Object[]) extra.get("pdus");
			for ( int i = 0; i < pdusObj.length; i++) {
				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
				if (currentMessage != null) {
					String body = currentMessage.getMessageBody();
					String phoneNumber = currentMessage.getOriginatingAddress();
					
					DebugLogger.getInstance(context).log("obravia_vvm", "sender binary: "+ phoneNumber);
					
					// The whitelist is reloaded for every PDU, and a sender must equal an entry
					// exactly, so the same number written in another format does not match.
					String[] senders = context.getResources().getStringArray(R.array.receiver_text_whitelist);
					for (int j = 0; j < senders.length; j++)
					{
						if (senders[j].equals(phoneNumber))
						{

							if (SettingsManager.getInstance(context.getApplicationContext()).isEnabled())
							{
								if (SmsManager.getInstance(context).onMessageReceived(body))
								{
									 abortBroadcast();
								}
							}
							else if (PreferencesManager.getInstance(context.getApplicationContext()).wantsToEnable())
							{
								if (SmsManager.getInstance(context).onMessageReceived(body))
								{
									 abortBroadcast();
								}
							}
							else if (PreferencesManager.getInstance(context.getApplicationContext()).wantsToDisable())
							{
								// A pending disable request is cleared before the body is handled,
								// so only one whitelisted message is processed under it.
								PreferencesManager.getInstance(context.getApplicationContext()).setWantsToDisable(false);
								
								if (SmsManager.getInstance(context).onMessageReceived(body))
								{
									 abortBroadcast();
								}
							}
							
						}
					}
				}
			}
		}
	}
}
