/*
 * Stores the auto-reply options in one private SharedPreferences file and rebuilds them as a plain
 * object with public fields. loadSettings fills a fresh instance from the stored keys, with a
 * default for each missing key, and saveSettings writes every option back and starts the reply
 * service when the feature is on. The own number has its own key and its own getter and setter, so
 * saveSettings never changes it. The receivers, widget and service read mOn and the reply flags
 * from loadSettings to decide whether to start the service or send a reply.
 */
package com.DalnoLio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

public class AutoSmsSettings {
	public static final String ON = "BRAS_On";
	public static final String TIMED = "BRAS_Timed";
	public static final String MESSAGE = "BRAS_Message";
	public static final String REPLY_INCOMING_SMS = "BRAS_reply_sms";
	public static final String START_TIME = "BRAS_start_time";
	public static final String END_TIME = "BRAS_end_time";
	public static final String SAVE_NOTIFICATIONS = "BRAS_save_notification";
	public static final String REPLY_MISSED_CALLS = "BRAS_reply_missed";
	public static final String REPLY_INCOMING_CALLS = "BRAS_incoming";
	public static final String AUTO_SMS_SETTINGS = "DalnoLioSettings";
	public static final String OWN_NUMBER = "BRAS_own_number";
	public static final String SAVE_IN_SENT_ITEMS = "BRAS_save_in_sent";
	
	/**
	 * These defaults are what callers see if the preferences cannot be opened; otherwise
	 * loadSettings overwrites each of them.
	 */
	public boolean mOn = false;
	public String mMessage = null;
	public long mStartTime = 0L;
	public long mEndTime = 0L;
	public boolean mSaveNotifications = true;
	public boolean mSaveInSentItems = false;
	public boolean mReplyMissedCalls = false;
	public boolean mReplyIncomingCalls = false;
	public boolean mReplyIncomingSms = false;
	
	/**
	 * Returns an empty string when no number has been saved, so the service compares against an
	 * empty own number in that case.
	 */
	public static String getOwnNumber(Context ctx) {
		String number = "";
		SharedPreferences prefs = ctx.getSharedPreferences(AUTO_SMS_SETTINGS, Context.MODE_PRIVATE);
		if(prefs != null) 
			number = prefs.getString(OWN_NUMBER, "");
		return number;
	}

	public static void setOwnNumber(Context ctx,String number) {
		Editor edit = ctx.getSharedPreferences(AUTO_SMS_SETTINGS, Context.MODE_PRIVATE).edit();
		if(edit != null) {
			edit.putString(OWN_NUMBER, number);
			edit.commit();
		}
	}

	/**
	 * Never returns null: each call builds a new instance, so changes made to it are not seen
	 * elsewhere until saveSettings is called.
	 */
	public static AutoSmsSettings loadSettings(Context ctx) {
		AutoSmsSettings settings = new AutoSmsSettings();
		SharedPreferences prefs = ctx.getSharedPreferences(AUTO_SMS_SETTINGS, Context.MODE_PRIVATE);
		if(prefs != null) {
			settings.mOn = prefs.getBoolean(ON, false);
			// An empty string, not null, is the message when none has been saved.
			settings.mMessage = prefs.getString(MESSAGE, "");
			settings.mReplyIncomingSms = prefs.getBoolean(REPLY_INCOMING_SMS, false);
			settings.mStartTime = prefs.getLong(START_TIME, 0);
			settings.mEndTime = prefs.getLong(END_TIME, 0);
			// Notifications are saved by default, matching the field default, while every reply
			// option starts off.
			settings.mSaveNotifications = prefs.getBoolean(SAVE_NOTIFICATIONS, true);
			settings.mSaveInSentItems = prefs.getBoolean(SAVE_IN_SENT_ITEMS, false);
			settings.mReplyMissedCalls = prefs.getBoolean(REPLY_MISSED_CALLS, false);
			settings.mReplyIncomingCalls = prefs.getBoolean(REPLY_INCOMING_CALLS, false);
		} else {
			Toast.makeText(ctx, R.string.load_error, 500).show();
		}
		return settings;
	}
	
	/**
	 * Writes all fields in one commit. When the settings are on, the service is started afterwards
	 * with the ACTION_NO_ACTION intent, bound to this package.
	 */
	public static boolean saveSettings(Context ctx, AutoSmsSettings settings) {
		boolean status = false;
		Editor edit = ctx.getSharedPreferences(AUTO_SMS_SETTINGS, Context.MODE_PRIVATE).edit();
		if(edit != null) {
			edit.putBoolean(ON, settings.mOn);
			edit.putString(MESSAGE, settings.mMessage);
			edit.putBoolean(REPLY_INCOMING_SMS, settings.mReplyIncomingSms);
			edit.putLong(START_TIME, settings.mStartTime);
			edit.putLong(END_TIME, settings.mEndTime);
			edit.putBoolean(SAVE_NOTIFICATIONS, settings.mSaveNotifications);
			edit.putBoolean(SAVE_IN_SENT_ITEMS, settings.mSaveInSentItems);
			edit.putBoolean(REPLY_MISSED_CALLS, settings.mReplyMissedCalls);
			edit.putBoolean(REPLY_INCOMING_CALLS, settings.mReplyIncomingCalls);
			// commit writes synchronously before startService below, so the service's onStart,
			// which reloads the settings, sees the new values.
			edit.commit();
			// if setting is ON, then start the service
			if(settings.mOn)
				ctx.startService(new Intent(AutoSmsReplyService.ACTION_NO_ACTION).setPackage(ctx.getPackageName()));
			status = true;
		} else {
			Toast.makeText(ctx, R.string.save_error, 500).show();
		}
		return status;
	}
}
