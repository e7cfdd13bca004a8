package com.DalnoLio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.DalnoLio.Activity.AutoSmsNotifications;
import com.DalnoLio.provider.BRProvider;

import java.util.ArrayList;

/**
 * Listens for call state changes and sends the saved message as an SMS auto reply. Each number
 * gets at most one reply per REPLY_FREQUENCY, measured against the newest stored notification
 * record.
 */
public class AutoSmsReplyService extends Service {
	public static final String INCOMING_CALL_DATA = "incomingCallData";
	public static final String PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE";
	public static final String SEND_AUTO_REPLY_SMS_ACTION = "com.BeetelRockSms.SEND_AUTO_REPLY_SMS";
	public static final String SMS_DATA = "smsData";
	public static final String SMS_RECEIVE_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	public static AutoSmsReplyService INSTANCE = null;
	public static final int NOTIFICATION_ID = 11;
	public static final String ACTION_NO_ACTION = "com.BeetelRockSms.START_SERVICE_NO_ACTION";
	// auto reply types stored with each notification record
	public static final int TYPE_SMS = 1;
	public static final int TYPE_MISSED_CALL = 2;
	public static final int TYPE_INCOMING_CALL = 3;
	private ArrayList<PhoneCall> mPhoneCalls = new ArrayList<PhoneCall>();
	private Object syncObject = new Object();
	private TelephonyManager mTm = null;
	private AutoSmsSettings mSettings = null;
	private String mOwnNumber = null;
	private BRProvider mProvider = null;
	/**
	 * 1000*60*30 = 1,800,000 ms, or 30 minutes, between two replies to the same number.
	 */
	public static final int REPLY_FREQUENCY = 1000*60*30;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// add PhoneStateListener to the registered phone state changed event
		mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Clearing with LISTEN_NONE first drops any earlier registration of this listener before
		// it is registered for call state.
		mTm.listen(mPhoneStateListner, PhoneStateListener.LISTEN_NONE);
		mTm.listen(mPhoneStateListner, PhoneStateListener.LISTEN_CALL_STATE);
		mOwnNumber = AutoSmsSettings.getOwnNumber(AutoSmsReplyService.this);
		// PhoneStateChangedReceiver reads INSTANCE to decide whether the service still has to be
		// started.
		INSTANCE = this;
		Log.e("AutoReply", "registring listinner with TM = "+mPhoneStateListner.toString());
		
		// try to create the provider here
        try {
			mProvider = BRProvider.getProvider(AutoSmsReplyService.this);
		} catch (Exception e) {
			e.printStackTrace();
			// if failed to initialize the provider then we can't procede further
			// So stop the service and get killed
			stopSelf();
		}
		Log.i("AutoReply", "creating autoSms service");
	}

	PhoneStateListener mPhoneStateListner =  new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// mSettings is loaded only in onStart, so call events that arrive before the first
			// onStart are ignored.
			if(mSettings == null) {
				Log.e("AutoReply", "settings not found, bailing out. Sorry!!!");
				return;
			}
			// syncObject guards mPhoneCalls and mSettings, which onStart also touches.
			synchronized(syncObject) {
				switch(state) {
				// means the current state of the call is idle	
				case TelephonyManager.CALL_STATE_IDLE:
					Log.e("AutoReply", "CALL_STATE_IDLE");
					// The order matters. Queued entries are marked missed first, then
					// processNumberList replies to them and clears the list. Its nested lock on
					// syncObject is reentrant.
					processIdle(incomingNumber);
					processNumberList();
					break;
				// state when a ringing is in progress
				case TelephonyManager.CALL_STATE_RINGING:
					Log.e("AutoReply", "CALL_STATE_RINGING");
					processIncomingCall(incomingNumber);
					break;
					// state when the call is connected and active
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.e("AutoReply", "CALL_STATE_OFFHOOK");
					// Picking up the call removes the number from the queue, so an answered call
					// gets no reply on idle.
					processOffHook(incomingNumber);
					break;
				default:
					Log.e("AutoReply", "default state: "+state+" number: "+incomingNumber);
					super.onCallStateChanged(state, incomingNumber);
				}
			}
		}
	};
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("AutoReply", "Starting autoSms service");
		super.onStart(intent, startId);
		synchronized(syncObject) {
			mSettings = AutoSmsSettings.loadSettings(AutoSmsReplyService.this);
			
			try {
				mProvider = BRProvider.getProvider(AutoSmsReplyService.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The intent can be null, so it is checked before reading the action.
			if(intent != null) {
				// we can check for future actions here
				String action = intent.getAction();
				if(action != null) {
					// process new action
					if(action.equals(SEND_AUTO_REPLY_SMS_ACTION) && mSettings.mReplyIncomingSms) {
						// send auto reply SMS
						Bundle bundleSms = intent.getBundleExtra(SMS_DATA);
						if(bundleSms != null) {
							// And check if this bundle contains the message we are looking for
							SmsMessage[] messages = getMessagesFromIntent(bundleSms);
							if(messages != null && messages.length > 0) {
								// then send auto reply to the first message
								sendAutoReply(messages[0].getDisplayOriginatingAddress(), TYPE_SMS);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A restart alarm is set only while the settings are on.
		if(mSettings != null && mSettings.mOn) {
			Log.i("AutoReply", "scheduling restart, as service was killed");
			AlarmReceiver.scheduleAlarm(AutoSmsReplyService.this);
		}
		// like in onCreate, unregister the PhoneStateListener here
		if(mTm != null && mPhoneStateListner != null)
			mTm.listen(mPhoneStateListner, PhoneStateListener.LISTEN_NONE);
		INSTANCE = null;
		BRProvider.releaseProvider();
		mProvider = null;
		// remove the reference so that it gets garbage collected
		mPhoneStateListner = null;
	}
	
	/**
	 * Marks every queued entry whose number equals the idle number exactly. Differently formatted
	 * forms of the same number do not match. An idle event without a number, the usual case, marks
	 * every queued entry, as answered calls have already left the queue.
	 */
	private void processIdle(String inComingNumber) {
		// set the missed attribute for this number
		if (inComingNumber != null && inComingNumber.length() > 0) {
			for (PhoneCall call : mPhoneCalls) {
				if (call.mNumber.equals(inComingNumber)) {
					call.mMissed = true;
				}
			}
		} else {
			for (PhoneCall call : mPhoneCalls) {
				call.mMissed = true;
			}
		}
	}

	/**
	 * With incoming call replies on, the reply is sent while the phone rings and the call is not
	 * queued. Otherwise the number is queued once as not missed.
	 */
	private void processIncomingCall(String inComingNumber) {
		if(inComingNumber != null && inComingNumber.length() > 0) {
			boolean found = false;
			if (mSettings.mReplyIncomingCalls) {
				// first send the the auto reply
				sendAutoReply(inComingNumber, TYPE_INCOMING_CALL);
			} else {
				// add the number to call queue only if we are not replying incoming call
				// as in this case we will never process the call any further
				for (PhoneCall call : mPhoneCalls) {
					if (call.mNumber.equals(inComingNumber)) {
						found = true;
					}
				}
				if (!found) {
					// add the call to the list
					mPhoneCalls.add(new PhoneCall(inComingNumber, false));
				}
			}
		}
	}

	/**
	 * Removes the first matching entry. The loop breaks right after the remove, so the iterator
	 * never advances over the changed list. An off-hook event without a number, the usual case,
	 * means the ringing call was answered, so the queue is cleared.
	 */
	private void processOffHook(String inComingNumber) {
		// find the item for this number and mark it as called
		if(inComingNumber != null && inComingNumber.length() > 0) {
			for(PhoneCall call: mPhoneCalls) {
				if(call.mNumber.equals(inComingNumber)) {
					// remove it
					mPhoneCalls.remove(call);
					// we've got our record break here
					break;
				}
			}
		} else {
			mPhoneCalls.clear();
		}
	}

	/**
	 * A missed entry gets a missed call reply, and an unmissed one gets an incoming call reply,
	 * each only if that setting is on. The list is always cleared afterwards, so every entry is
	 * handled once.
	 */
	private void processNumberList() {
		synchronized(syncObject) {
			for (PhoneCall call : mPhoneCalls) {
				Log.e("AutoReply", "call process: " + call.mNumber
						+ " missed = " + call.mMissed);
				// check if the settings includes missed call auto reply
				if (mSettings.mReplyMissedCalls && call.mMissed) {
					sendAutoReply(call.mNumber, TYPE_MISSED_CALL);
				} else {
					// check if incoming call auto reply is present here
					if (mSettings.mReplyIncomingCalls && !call.mMissed) {
						sendAutoReply(call.mNumber,
								TYPE_INCOMING_CALL);
					}
				}
			}
			
			// clear the list
			mPhoneCalls.clear();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	/**
	 * If the number contains '+', the first character is dropped: "+441234" becomes "441234".
	 * Other numbers are returned unchanged.
	 */
	private String trimWildCharacters(String number) {
		// first check if this contains +, a wild character
		if(number.contains("+")) {
			// drop the leading character
			StringBuffer trimmed = new StringBuffer();
			char[] numbers = number.toCharArray();
			for(int i = 1; i < number.length(); i++){
				trimmed.append(numbers[i]);
			}
			return trimmed.toString();
		}
		return number;
	}
	
	/**
	 * The bundle must carry a "pdus" array. The result holds one SmsMessage per PDU in the same
	 * order, or null when the array is empty.
	 */
	public static SmsMessage[] getMessagesFromIntent(
            Bundle smsBundle)
    {
        SmsMessage[] messages        = null;
        Object[]     pdusObj         = (Object[]) smsBundle.get("pdus");

        if (pdusObj.length > 0)
        {
            messages = new SmsMessage[pdusObj.length];

            for (int index = 0; index < pdusObj.length; ++ index)
            {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdusObj[index]);

                messages[index] = message;
            }
        }

        return messages;
    }
	
	/**
	 * A queued caller and whether the call ended without being answered.
	 */
	private class PhoneCall {
		public String mNumber;
		public boolean mMissed;
		PhoneCall(String number, boolean missed) {
			mNumber = new String(number);
			mMissed = missed;
		}
	}
	
	
	/**
	 * A reply is skipped for our own number, when the settings are off, when the provider is null,
	 * or when the last reply to this number is under 30 minutes old. An exception during the
	 * lookup still lets the reply go out.
	 */
	private void sendAutoReply(String sender, int type) {
		// check if the sender is our own number
		// get own number 
		String ownRev = PhoneNumberUtils.toCallerIDMinMatch(mOwnNumber);
		String senderRev = PhoneNumberUtils.toCallerIDMinMatch(sender);
		// toCallerIDMinMatch compares only the trailing digits, in reverse, so different prefixes
		// of our own number still match.
		if((mOwnNumber != null && mOwnNumber.length() > 0 && senderRev.contains(ownRev)) || !mSettings.mOn) 
			return;
		try {	
			if(mProvider == null) 
				return;
			// Newest first, so the first row is the latest reply to this number. The number is
			// quoted by sqlEscapeString.
			Cursor cursor = mProvider.query(BRProvider.NotificationColumns.CONTENT_URI, "number=" + DatabaseUtils.sqlEscapeString(sender), null, "date_time DESC ");
			Time timeNow = new Time(); 
			timeNow.setToNow();
			long millis = 0;
			Log.e("AutoReply", "sender number = "+sender);
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					// get the last record and check the time
					if(cursor.moveToFirst()) {
						// get the date/time field
						long lastSent = cursor.getLong(4);
						Time last = new Time();
						last.set(lastSent);
						Log.e("AutoReply", "time  now = "+timeNow.format2445());
						Log.e("AutoReply", "last sent = "+last.format2445());
						// get the diff b/w current time and lastsent
						millis = timeNow.toMillis(false) - lastSent;
						// if we are before reply time duration return, as a new reply will be sent now
						if(millis <= REPLY_FREQUENCY) {
							Log.i("AutoReply", "new reply will be sent 30 mins after previous auto reply");
							cursor.close();
							return;
						} else {
							Log.e("AutoReply", "reply will be sent");
						}
					} else {
						Log.e("AutoReply", "unable to move to first");
					}
				} else {
					Log.e("AutoReply", "no record found");
				}
				cursor.close();
			} else {
				Log.e("AutoReply", "cursor = null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AutoReply", "exception = "+e.getMessage());
		}
		// send the sms
		sendMessage(sender, mSettings.mMessage, type);
	}
	
	/**
	 * divideMessage splits a long text into parts, which are sent as one multipart SMS. No sent or
	 * delivery intents are passed, so the outcome is not observed.
	 */
	private void sendMessage(String to, String message, int type) {
		SmsManager sm = SmsManager.getDefault();
		sm.sendMultipartTextMessage(to, null, sm.divideMessage(message), null, null);
		Log.i("AutoReply", "Auto reply sent to: "+to+" type = "+type);
		// get the notification manager
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Time now = new Time();
		now.setToNow();
		if(nm != null) {
			// create an notification and show
			Notification notification = new Notification(R.drawable.auto_sms_notification, getResources().getString(R.string.auto_reply_sent), now.toMillis(false));
			CharSequence contentTitle = getResources().getString(R.string.app_name);
			CharSequence contentText = getResources().getString(R.string.auto_reply_sent);
			Intent notificationIntent = new Intent(AutoSmsReplyService.this, AutoSmsNotifications.class);
			// The notification uses a fixed NOTIFICATION_ID, so each reply replaces the previous
			// notification instead of stacking.
			PendingIntent contentIntent = PendingIntent.getActivity(AutoSmsReplyService.this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(AutoSmsReplyService.this, contentTitle, contentText, contentIntent);
			// The notification is removed once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// notify the notification manager
			nm.notify(NOTIFICATION_ID, notification);
		}
		// Records are written only when this setting is on. They are also the only input to the
		// 30-minute check in sendAutoReply.
		if(mSettings.mSaveNotifications) {
			try {
				if(mProvider != null) {
					mProvider = BRProvider.getProvider(AutoSmsReplyService.this);
				}
				if(mProvider != null) {
					PhoneNumberUtils.stripSeparators(to);
					
					// create a content value
					// and then set this in the database for each number
					final ContentValues values = new ContentValues();
					// set the fields in the content and finally insert it
					
					// this function will find the contact info
					// if we have them in our contact book
					// if we don't find then it will set it to ???
					String contacts = queryContactInfoByNumber(to);
					// The name is "???" when the number is not in the contacts.
					values.put("name", contacts);
					Log.i("AutoReply", "name found : " + contacts);
					// type
					values.put("type", type);
					// number
					values.put("number", to);
					// date time
					values.put("date_time", now.toMillis(false));
					// get a provider and insert into the database
					mProvider.insert(BRProvider.NotificationColumns.CONTENT_URI, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AutoReply", "Unable to get AutoSms provider");
			}
		}
		if (mSettings.mSaveInSentItems) {
			final ContentValues values = new ContentValues();
			values.put("address", to);
			values.put("body", mSettings.mMessage);
			// insert it into the native sms application
			// also saves the message at location: content://sms/sent
			try {
				// The copy goes into the system SMS sent box. A failure is only logged.
				final Uri uri = getContentResolver().insert(Uri.parse("content://sms/sent"), values);
				if (uri != null) {
					Log.i("AutoReply", "SMS saved in sent folder");
				} else {
					Log.e("AutoReply", "SMS not saved in sent folder");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AutoReply", "Unable to save SMS in Sent folders");
			}
		}
	}
	
	/**
	 * PHONE_NUMBERS_EQUAL matches differently formatted numbers, and the number is passed as a
	 * selection argument. When there are several rows, a row whose stored number equals the
	 * argument exactly wins; otherwise the first row is used.
	 */
	private String queryContactInfoByNumber(String number) {
        final Cursor cursor = getContentResolver().query(
		Data.CONTENT_URI, new String[]{Phone.NUMBER, Contacts.DISPLAY_NAME},
		"PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ",?) AND "
		+ Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
		new String[]{ number }, null);

		String result = "???";
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Contacts with multiple phone numbers will result in multiple results for one query.
					// That is pretty bad for performance so we should minimize this case
					if (cursor.getCount() > 1) {
						String num;
						while (!cursor.isAfterLast()) {
							num = cursor.getString(0);
							if (num.equals(number)) {
								break;
							}
							// check if this is the last num in the cursor
							if(cursor.isLast()) {
								// reset the cursor
								cursor.moveToFirst();
								break;
							}
							cursor.moveToNext();
						}
					}
					result = cursor.getString(1);
				}
			} finally {
				cursor.close();
			}
		}
        return result;
    }
};
