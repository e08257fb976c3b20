/*
 * Tests BR_Alarm by calling its onReceive directly, after writing at_hm and at_sortnum1 into the
 * BF_AlarmTime preferences that the receiver reads. Each case checks what the receiver posts,
 * through Robolectric's notification shadow, and the single alarm it leaves scheduled. The tests
 * expect the same handling for a null action, a date change and a boot: a notice only when the
 * stored hour:minute is the current one, and one next alarm in every case.
 */
package com.alvitia.botfriendsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BR_AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BF_AlarmTime", Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * The receiver is expected to post under id 0 each time, so a later notice replaces the
     * earlier one; getNotification gives null when nothing was posted.
     */
    private Notification receive(String action) {
        new BR_Alarm().onReceive(app, new Intent(action));
        return notifications.getNotification(0);
    }

    /** Now, kept off a minute's last second so that the receiver reads the same minute. */
    private static Calendar now() throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) == 59) Thread.sleep(100);
        return Calendar.getInstance();
    }

    /**
     * Hour and minute are written without zero padding, which is the form the receiver stores and
     * compares: 8:05 gives 8:5.
     */
    private static String hm(Calendar at) {
        return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }

    /** The next alarm is set for the minute of the given time. */
    private void assertNextAlarmAt(Calendar at) {
        // Zeroing the seconds and comparing whole seconds leaves the milliseconds out:
        // 12:30:41.250 becomes 12:30:00.250, which gives the same second count as a trigger at
        // 12:30:00.000.
        at.set(Calendar.SECOND, 0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at.getTimeInMillis() / 1000, alarms.getScheduledAlarms().get(0).triggerAtTime / 1000);
    }

    /** The next alarm is set for the given time tomorrow. */
    private void assertNextAlarmTomorrowAt(int hour, int minute) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, hour);
        tomorrow.set(Calendar.MINUTE, minute);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertNextAlarmAt(tomorrow);
    }

    @Test
    public void dailyNotificationAlternatesFriendsAndWraps() throws Exception {
        Calendar ahead = now();
        ahead.add(Calendar.HOUR_OF_DAY, 1);
        // commit writes at once, so the receiver reads this time; a time an hour ahead must not
        // fire, and only at_hm may be stored afterwards.
        prefs.edit().putString("at_hm", hm(ahead)).commit();
        assertNull(receive(Intent.ACTION_DATE_CHANGED));
        assertEquals(1, prefs.getAll().size());
        assertNextAlarmAt(ahead);

        // A fresh reading is taken because the first call may have pushed the clock into a new
        // minute.
        Calendar now = now();
        prefs.edit().putString("at_hm", hm(now)).putInt("at_sortnum1", 30).commit();

        Notification dite = receive(null);
        assertEquals("BF_Day", dite.getChannelId());
        assertEquals("디테", dite.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("궁금한 오늘의 운세를 타로카드로 확인하세요~", dite.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(dite.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("dite_WE0003", tap.getStringExtra("bfName"));
        // A time that has just fired is set again for the same minute tomorrow.
        assertNextAlarmTomorrowAt(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

        Notification tia = receive(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("티아", tia.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("오늘의 소원 빌고 포인트 받아가세요~", tia.extras.getString(Notification.EXTRA_TEXT));

        // The call after tia is expected to start the rotation over, so a different text is shown.
        Notification wrapped = receive(Intent.ACTION_DATE_CHANGED);
        assertEquals("당신의 오늘 운세는 어떻게 될까요?", wrapped.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void noStoredTimeShowsNothingButSetsNextAlarm() {
        // With no at_hm stored, nothing is posted or written, and the next alarm is the coming
        // midnight.
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, notifications.size());
        assertTrue(prefs.getAll().isEmpty());
        assertNextAlarmTomorrowAt(0, 0);
    }
}
