/*
 * Robolectric tests of Settings and the daily reminder. Each test starts from Support.start, and
 * tearDown puts back the default time zone and calls Support.stop, because the reminder test
 * changes the zone. The tests check the stored preference values and what the screens show, the
 * alarm that starting StoryTabActivity schedules or leaves out, and the notification that
 * AlarmReceiver posts.
 */
package com.quavozo.tales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.quavozo.tales.other.AlarmReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    AppClass app;
    /**
     * Captured when the test object is built, so tearDown can restore it.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        app = Support.start("eng");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Support.stop();
    }

    private static String status(Settings s) {
        return ((TextView) s.findViewById(R.id.autoStatus)).getText().toString();
    }

    @Test
    public void autoUpdateRuleIsChosenStoredAndShown() {
        Settings s = Robolectric.setupActivity(Settings.class);
        assertEquals("Do not auto-update data", status(s));

        s.findViewById(R.id.autoLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RadioGroup) dialog.findViewById(R.id.radioGroup1)).check(R.id.radio1);
        String any = ((TextView) dialog.findViewById(R.id.radio1)).getText().toString();
        SharedPreferences sp = app.getSharedPreferences(Settings.MyPREFERENCES, 0);
        assertEquals(1, sp.getInt(Settings.auto_id, -1));
        assertEquals(any, sp.getString(Settings.auto_text, null));
        assertEquals(any, status(s));
        assertFalse(dialog.isShowing());

        s.onBackPressed();
        assertTrue(s.isFinishing());
        // Both back and the home menu item must finish the screen with pull_in_left as the enter
        // animation.
        assertEquals(R.anim.pull_in_left, shadowOf(s).getPendingTransitionEnterAnimationResourceId());

        Settings again = Robolectric.setupActivity(Settings.class);
        assertEquals(any, status(again));
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        assertEquals(R.anim.pull_in_left, shadowOf(again).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void dailyReminderAt22IsScheduledUntilSwitchedOff() {
        // started in a zone where it is now 22:30, after today's reminder
        long day = AlarmManager.INTERVAL_DAY, late = (22 * 60 + 30) * 60000L - System.currentTimeMillis() % day;
        // late is the offset from UTC that makes local time 22:30 now, folded into half a day
        // either way. With UTC at 10:00, late is 22.5 h minus 10 h = 12.5 h, more than half a day,
        // so a day is taken off: the offset is -11.5 h, and 10:00 UTC becomes 22:30 the day
        // before.
        TimeZone.setDefault(new SimpleTimeZone((int) (late > day / 2 ? late - day : late), "late"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.setupActivity(StoryTabActivity.class);
        Support.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Today's 22:00 has already passed, so the trigger must fall on the next day's 22:00:00
        // and lie in the future.
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        Settings s = Robolectric.setupActivity(Settings.class);
        Switch daily = (Switch) s.findViewById(R.id.daily);
        // The switch is on before any choice, and one click stores 0 under daily_noti.
        assertTrue(daily.isChecked());
        daily.performClick();
        assertEquals(0, app.getSharedPreferences(Settings.MyPREFERENCES, 0).getInt(Settings.daily_noti, -1));

        Robolectric.setupActivity(StoryTabActivity.class);
        Support.idle();
        // With the switch off, starting StoryTabActivity again leaves no alarm scheduled.
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void alarmPostsReminderThatOpensTheApp() {
        new AlarmReceiver().onReceive(app, new Intent());
        List<Notification> all = shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be posted, titled with app_name, and its tap intent must
        // target ChooseLanguagae.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ChooseLanguagae.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
