/*
 * On an incoming-SMS broadcast, and only while the auto-reply master switch is on, passes the
 * broadcast's whole extras bundle to AutoSmsReplyService under the key smsData.
 */
package com.DalnoLio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SmsMessageReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			AutoSmsSettings settings = AutoSmsSettings.loadSettings(context);
			if (settings.mOn == true)
			{
				// Broadcasts without extras carry no message data and are ignored.
				Bundle smsData = intent.getExtras();
				if (smsData != null)
				{
					Intent replySenderIntent = new Intent(context, AutoSmsReplyService.class);
					replySenderIntent.setAction("com.BeetelRockSms.SEND_AUTO_REPLY_SMS");
					replySenderIntent.putExtra("smsData", smsData);
					context.startService(replySenderIntent);
				}
			}
		}
	}
}
