/*
 * Tests AutoSmsReplyService end to end. A broadcast reaches the app's receivers, the service they
 * start is resolved through the manifest and run, and the test then reads what the shadowed
 * SmsManager sent, the notification posted, the rows in BRProvider and the alarms set. Each test
 * writes its settings through settings. The running service is reached through the instance run
 * returns, whose mPhoneStateListner the test feeds call states directly.
 */
package com.DalnoLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.DalnoLio.Activity.AutoSmsNotifications;
import com.DalnoLio.provider.BRProvider;
import com.DalnoLio.stubs.AppWidgetService;
import com.DalnoLio.stubs.SmsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Replies to SMS and calls, the restart alarm and the start after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsReplyServiceTest
{
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        SmsService.install();
        // Clearing the last sent message keeps lastSentTo at null until this test sends one.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    @After
    public void tearDown()
    {
        // INSTANCE is static. Destroying it here keeps a running service and its listener from
        // carrying over into the next test.
        if (AutoSmsReplyService.INSTANCE != null)
        {
            AutoSmsReplyService.INSTANCE.onDestroy();
        }
        BRProvider.releaseProvider();
    }

    private void settings(boolean on, boolean sms, boolean missed, boolean incoming, boolean saveInSent)
    {
        AutoSmsSettings settings = new AutoSmsSettings();
        settings.mOn = on;
        settings.mReplyIncomingSms = sms;
        settings.mReplyMissedCalls = missed;
        settings.mReplyIncomingCalls = incoming;
        settings.mSaveInSentItems = saveInSent;
        settings.mMessage = "Busy, call you later";
        AutoSmsSettings.saveSettings(app, settings);
        // Forgetting earlier starts means getNextStartedService reports only services started
        // after these settings were written.
        shadowOf(app).clearStartedServices();
    }

    /** Runs the service, as the phone does, from the intent a receiver started it with. */
    private AutoSmsReplyService run(Intent started)
    {
        // Resolving the intent first proves that the manifest routes it to the service, rather
        // than just building the class by name.
        assertEquals(AutoSmsReplyService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // Runs create and then one startCommand, in the order the system uses for a first start.
        return Robolectric.buildService(AutoSmsReplyService.class, started).create().startCommand(0, 1).get();
    }

    private void broadcast(Intent intent)
    {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it lets the receivers run before
        // the test checks what they started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU from the given number, with an empty text. */
    private static byte[] pdu(String digits)
    {
        // Packs the digits two to a byte, second digit in the high nibble, padding an odd count
        // with F. For 1234567 the pairs 12, 34, 56, 7F become 0x21, 0x43, 0x65, 0xF7.
        String semi = digits.length() % 2 == 0 ? digits : digits + "F";
        // The array holds four header bytes, the packed digits, then ten zero bytes. Seven digits
        // give 4 + 4 + 10 = 18 bytes, and byte 2 holds the digit count, 7.
        byte[] pdu = new byte[4 + semi.length() / 2 + 10];
        pdu[1] = 0x04;
        pdu[2] = (byte) digits.length();
        pdu[3] = (byte) 0x81;
        for (int d = 0; d < semi.length(); d += 2)
        {
            pdu[4 + d / 2] = (byte) (Character.digit(semi.charAt(d + 1), 16) << 4 | Character.digit(semi.charAt(d), 16));
        }
        return pdu;
    }

    private Intent sms(String number)
    {
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(number) });
    }

    private void receiveSms(String number)
    {
        broadcast(sms(number));
        run(shadowOf(app).getNextStartedService());
    }

    private String lastSentTo()
    {
        // Gives null when nothing has been sent since setUp.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() == null ? null
                : shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress();
    }

    private Cursor records() throws Exception
    {
        // Sorted by id in descending order, so the first row is the newest record.
        return BRProvider.getProvider(app).query(BRProvider.NotificationColumns.CONTENT_URI, null, null, "id DESC");
    }

    @Test
    public void smsGetsReplyNotificationAndRecord() throws Exception
    {
        settings(true, true, false, false, true);
        MatrixCursor contacts = new MatrixCursor(new String[] { "data1", "display_name" });
        contacts.addRow(new Object[] { "5551234", "Ann" });
        // Every contacts lookup gets this one row, so the record takes its name from display_name.
        FakeProvider.register(ContactsContract.AUTHORITY, contacts);

        receiveSms("5551234");

        assertEquals("5551234", lastSentTo());
        assertEquals("Busy, call you later", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AutoSmsReplyService.NOTIFICATION_ID);
        assertEquals(AutoSmsNotifications.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Cursor record = records();
        assertTrue(record.moveToFirst());
        // Columns 1 to 3 are type, name and number, in table order; type 1 marks a reply to an
        // SMS.
        assertEquals(1, record.getInt(1));
        assertEquals("Ann", record.getString(2));
        assertEquals("5551234", record.getString(3));
        // Because mSaveInSentItems is set, the reply is also inserted at the sms sent uri.
        assertEquals("content://sms/sent", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri().toString());
    }

    @Test
    public void smsGetsNoReplyWhenOffOrOwnNumberOrAnsweredRecently() throws Exception
    {
        // While switched off, an SMS broadcast starts no service at all.
        settings(false, true, false, false, false);
        broadcast(sms("5551234"));
        assertNull(shadowOf(app).getNextStartedService());
        // Switched on but with SMS replies unticked, the service runs yet sends nothing.
        settings(true, false, false, true, false);
        receiveSms("5551234");
        assertNull(lastSentTo());

        settings(true, true, false, false, false);
        // A sender matching the own number, even when written differently, gets no reply.
        AutoSmsSettings.setOwnNumber(app, "+1 555 000 1111");
        receiveSms("5550001111");
        assertNull(lastSentTo());

        // Two messages in a row from one sender give one record. With no contacts provider the
        // name is stored as ???.
        receiveSms("5551234");
        receiveSms("5551234");
        Cursor sent = records();
        assertEquals(1, sent.getCount());
        sent.moveToFirst();
        assertEquals("???", sent.getString(2));
    }

    @Test
    public void callsGetIncomingOrMissedReplies() throws Exception
    {
        settings(true, false, false, true, false);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AutoSmsReplyService service = run(shadowOf(app).getNextStartedService());
        // With incoming replies on, the reply goes out at RINGING, without waiting for the call to
        // end.
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "+445551234");
        assertEquals("+445551234", lastSentTo());

        settings(true, false, true, false, false);
        // onStart is called on the service that is already running. The missed-call checks below
        // rely on it taking up the new settings here.
        service.onStart(null, 2);
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5557777");
        // RINGING followed by IDLE with no OFFHOOK counts as missed, and the reply goes out at
        // IDLE.
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5557777");
        assertEquals("5557777", lastSentTo());
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5558888");
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals("the idle event usually carries no number", "5558888", lastSentTo());

        Cursor types = records();
        types.moveToFirst();
        // Newest first: the missed-call reply has type 2, the earlier incoming-call reply type 3.
        assertEquals(2, types.getInt(1));
        types.moveToLast();
        assertEquals(3, types.getInt(1));
    }

    @Test
    public void recordsAreStoredAfterListScreenReleasedTheStore() throws Exception
    {
        settings(true, false, false, true, false);
        AutoSmsReplyService service = run(new Intent(app, AutoSmsReplyService.class));
        // Destroying the list screen releases the shared store, and the service must still write
        // its next record.
        Robolectric.buildActivity(AutoSmsNotifications.class).setup().destroy();
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(1, records().getCount());
    }

    @Test
    public void answeredCallOrNoCallReplyGetsNothing() throws Exception
    {
        settings(true, true, false, false, false);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // With only SMS replies on, a phone state change starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        settings(true, false, true, false, false);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AutoSmsReplyService service = run(shadowOf(app).getNextStartedService());
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertNull("a running service is not started again", shadowOf(app).getNextStartedService());

        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // OFFHOOK after RINGING marks an answered call, so the IDLE that follows sends nothing,
        // with or without a number.
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5551234");
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        service.mPhoneStateListner.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(lastSentTo());
        assertEquals(0, records().getCount());
    }

    @Test
    public void serviceKilledWhileOnRestartsOnAlarm() throws Exception
    {
        settings(true, true, false, false, false);
        run(new Intent(app, AutoSmsReplyService.class)).onDestroy();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The restart alarm is set ALARM_THRESHOLD from now, allowing a second for the time the
        // test itself took.
        assertEquals(ShadowSystem.currentTimeMillis() + AlarmReceiver.ALARM_THRESHOLD, alarm.triggerAtTime, 1000);
        // Firing the alarm's operation must lead to the service being started again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoSmsReplyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchedOffServiceIsNotRestarted() throws Exception
    {
        settings(false, true, false, false, false);
        run(new Intent(app, AutoSmsReplyService.class)).onDestroy();
        // Destroyed while off, the service sets no alarm.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // While off, neither an alarm broadcast nor a boot broadcast starts the service.
        broadcast(new Intent(app, AlarmReceiver.class));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsServiceAndRefreshesWidget()
    {
        AppWidgetService.install(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(AutoSmsWidget.class, R.layout.auto_sms_widget_layout);
        settings(true, true, false, false, false);

        // With the service on, boot starts it and redraws the widget as toggle_on.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        run(shadowOf(app).getNextStartedService());
        ImageView image = widgets.getViewFor(widget).findViewById(R.id.widget);
        assertEquals(R.drawable.toggle_on, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
