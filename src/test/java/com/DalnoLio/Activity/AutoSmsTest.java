/*
 * Tests the first-run number screen and the settings screen of AutoSms. Settings and the own
 * number go in and out through AutoSmsSettings. Each test launches an activity, clicks views by
 * id, then checks the preferences, the activity result, the service started or stopped, and the
 * widget image. ownNumberScreenAsked launches AutoSms and returns the screen it starts next, if
 * any.
 */
package com.DalnoLio.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.DalnoLio.AutoSmsReplyService;
import com.DalnoLio.AutoSmsSettings;
import com.DalnoLio.AutoSmsWidget;
import com.DalnoLio.FakeProvider;
import com.DalnoLio.R;
import com.DalnoLio.stubs.AppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;

/**
 * The own number on a first run, and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsTest
{
    private Application app = RuntimeEnvironment.getApplication();

    private String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
    }

    private void simNumber(String number)
    {
        // Sets the number that the shadowed TelephonyManager reports as the line's own.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    private Intent ownNumberScreenAsked()
    {
        // setupActivity runs AutoSms through create, start and resume, so a screen it starts on
        // launch is already recorded here.
        Intent next = shadowOf(Robolectric.setupActivity(AutoSms.class)).getNextStartedActivity();
        // AutoSms may start nothing or the number screen; starting any other activity fails the
        // test.
        assertTrue(next == null || next.getComponent().getClassName().equals(AutoSmsConfigureUserNumber.class.getName()));
        return next;
    }

    @Test
    public void firstRunStoresOwnNumber()
    {
        simNumber("5550000");
        Intent asked = ownNumberScreenAsked();
        // The number screen is built from the very intent AutoSms sent, so any extras that intent
        // carries reach the screen.
        AutoSmsConfigureUserNumber screen = Robolectric.buildActivity(AutoSmsConfigureUserNumber.class, asked).setup().get();
        assertEquals(app.getString(R.string.configure_message), text(screen, R.id.welcome_message));
        assertEquals("5550000", text(screen, R.id.user_number));

        click(screen, R.id.save_number);

        // Saving writes the number under OWN_NUMBER in the AUTO_SMS_SETTINGS preferences, then
        // closes the screen with RESULT_OK.
        assertEquals("5550000", app.getSharedPreferences(AutoSmsSettings.AUTO_SMS_SETTINGS, 0).getString(AutoSmsSettings.OWN_NUMBER, null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ownNumberScreenOnlyForMissingOrChangedNumberAndNeedsNumber()
    {
        AutoSmsConfigureUserNumber screen = Robolectric.buildActivity(AutoSmsConfigureUserNumber.class, ownNumberScreenAsked()).setup().get();
        // With no SIM number, the screen shows configure_message_null instead of
        // configure_message.
        assertEquals(app.getString(R.string.configure_message_null), text(screen, R.id.welcome_message));
        click(screen, R.id.save_number);
        // An empty field is not saved, and the screen stays open.
        assertEquals("", AutoSmsSettings.getOwnNumber(app));
        assertFalse(screen.isFinishing());

        // The stored number has spaces and a country code, yet it must match the SIM's bare
        // digits. So no screen is asked until the SIM reports a different number.
        AutoSmsSettings.setOwnNumber(app, "+1 555 000 1111");
        assertNull(ownNumberScreenAsked());
        simNumber("5550001111");
        assertNull(ownNumberScreenAsked());
        simNumber("5559999999");
        assertNotNull(ownNumberScreenAsked());
    }

    @Test
    public void settingsAreShownEditedAndSaved()
    {
        AutoSmsSettings.setOwnNumber(app, "5550000");
        AppWidgetService.install(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(AutoSmsWidget.class, R.layout.auto_sms_widget_layout);
        // mOn is not set here, and the screen is expected to open as off, with the SMS reply box
        // ticked but disabled.
        AutoSmsSettings stored = new AutoSmsSettings();
        stored.mReplyIncomingSms = true;
        stored.mMessage = "Driving";
        AutoSmsSettings.saveSettings(app, stored);

        AutoSms activity = Robolectric.setupActivity(AutoSms.class);
        AppWidgetService.install(activity);
        CheckBox sms = activity.findViewById(R.id.cb_reply_sms);
        CheckBox missed = activity.findViewById(R.id.cb_missed);
        assertTrue(sms.isChecked());
        assertFalse(sms.isEnabled());
        assertEquals("Driving", text(activity, R.id.auto_reply_message));
        assertEquals(app.getString(R.string.present_status_off), text(activity, R.id.settings_present_status));
        assertEquals(app.getString(R.string.reply_sms_on), text(activity, R.id.reply_sms_status));

        // Switching the service on enables the reply boxes.
        click(activity, R.id.cb_settings_onoff);
        assertTrue(sms.isEnabled());
        assertEquals(app.getString(R.string.present_status_on), text(activity, R.id.settings_present_status));
        // Ticking missed and then incoming must leave only incoming set, as the saved settings
        // confirm below.
        click(activity, R.id.cb_missed);
        click(activity, R.id.cb_incoming);
        assertFalse(missed.isChecked());
        assertEquals(app.getString(R.string.missed_call_off), text(activity, R.id.missed_status));
        ((EditText) activity.findViewById(R.id.auto_reply_message)).setText("In a meeting");
        click(activity, R.id.save_settings);

        AutoSmsSettings saved = AutoSmsSettings.loadSettings(app);
        assertTrue(saved.mOn && saved.mReplyIncomingSms && saved.mReplyIncomingCalls && !saved.mReplyMissedCalls);
        assertEquals("In a meeting", saved.mMessage);
        // Saving while on starts a service that the manifest resolves to AutoSmsReplyService, and
        // redraws the widget as toggle_on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoSmsReplyService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        ImageView image = widgets.getViewFor(widget).findViewById(R.id.widget);
        assertEquals(R.drawable.toggle_on, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveRefusesEmptyMessageAndSwitchesOffWithoutReplyType()
    {
        AutoSmsSettings.setOwnNumber(app, "5550000");
        AutoSms activity = Robolectric.setupActivity(AutoSms.class);
        click(activity, R.id.cb_settings_onoff);
        ((EditText) activity.findViewById(R.id.auto_reply_message)).setText("");
        click(activity, R.id.save_settings);
        // An empty message raises an alert with null_text, saves nothing and leaves the screen
        // open.
        assertEquals(app.getString(R.string.null_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AutoSmsSettings.loadSettings(app).mOn);
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.auto_reply_message)).setText("Away");
        // With no reply type ticked, a save keeps the message but stores the service as off and
        // stops it.
        click(activity, R.id.save_settings);
        assertFalse(AutoSmsSettings.loadSettings(app).mOn);
        assertEquals("Away", AutoSmsSettings.loadSettings(app).mMessage);
        assertEquals(AutoSmsReplyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void phoneWithoutSentFolderDisablesSaveInSent()
    {
        // The sms authority answers every query by throwing, and the screen must then disable
        // save-in-sent and show no_sent_folder.
        FakeProvider.register("sms", null);
        AutoSmsSettings.setOwnNumber(app, "5550000");
        AutoSms activity = Robolectric.setupActivity(AutoSms.class);
        assertFalse(activity.findViewById(R.id.cb_save_sent).isEnabled());
        assertEquals(app.getString(R.string.no_sent_folder), text(activity, R.id.save_sent_status));
    }

    @Test
    public void resourcesHaveTheNumbersOfR() throws Exception
    {
        for (Class<?> type : R.class.getClasses())
        {
            for (Field field : type.getFields())
            {
                // getIdentifier gives 0 for a name unknown as that type. Any id it does find must
                // equal the constant in R; for example, looking up banner as an id must give
                // R.id.banner.
                int id = app.getResources().getIdentifier(field.getName(), type.getSimpleName(), app.getPackageName());
                assertTrue(type.getSimpleName() + "." + field.getName(), id == 0 || id == field.getInt(null));
            }
        }
    }
}
