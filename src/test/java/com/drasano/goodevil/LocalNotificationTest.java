/*
 * Drives LocalNotificationHelper and LocalNotificationReceiver through Robolectric's alarm, looper
 * and notification shadows. Scheduling sets an alarm and stores its tag in the notification_array
 * preferences as notification_id_<index>, with the count in notification_size. Firing that alarm
 * delivers a broadcast that posts the message under the app label. The tests also check that
 * clearing cancels both alarms and empties the preferences, that tags stored earlier survive a new
 * schedule, and that a broadcast without a message posts nothing.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drasano.goodevil.utils.notification.LocalNotificationHelper;
import com.drasano.goodevil.utils.notification.LocalNotificationReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalNotificationTest extends AppHost
{
    private LocalNotificationHelper helper()
    {
        return (LocalNotificationHelper) LocalNotificationHelper.getInstance();
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications()
    {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void scheduledAlarmPostsTheMessageUnderTheAppLabel()
    {
        helper().scheduleNotification(60, "Your energy is full", "energy");
        SharedPreferences prefs = activity.getSharedPreferences("notification_array", 0);
        // The newest tag sits at index notification_size − 1; a count of 3, for example, puts it
        // under notification_id_2.
        assertEquals("energy", prefs.getString("notification_id_" + (prefs.getInt("notification_size", 0) - 1), ""));

        // Firing the alarm sends its pending broadcast, but the receiver runs only once the main
        // looper is idled.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // The title is expected to be the app label, Game, since the caller passes only the
        // message and a tag.
        assertEquals("Game", shadowOf(posted).getContentTitle());
        assertEquals("Your energy is full", shadowOf(posted).getContentText());
    }

    @Test
    public void clearCancelsEveryAlarmAndForgetsTheTags()
    {
        helper().scheduleNotification(60, "one", "a");
        helper().scheduleNotification(120, "two", "b");
        helper().clearAllLocalNotification();
        // Both scheduled alarms must be gone, and the preferences file must be empty, count
        // included.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(activity.getSharedPreferences("notification_array", 0).getAll().isEmpty());
    }

    @Test
    public void scheduleAfterARestartKeepsTheTagsStoredBefore()
    {
        // Clears first so that the stored state is exactly what is written next, as if tag a had
        // been saved before a restart.
        helper().clearAllLocalNotification();
        activity.getSharedPreferences("notification_array", 0).edit()
                .putInt("notification_size", 1).putString("notification_id_0", "a").commit();
        helper().scheduleNotification(60, "two", "b");
        SharedPreferences prefs = activity.getSharedPreferences("notification_array", 0);
        // Scheduling must append after the stored count: tag b goes to index 1, the count becomes
        // 2 and tag a stays at index 0.
        assertEquals(2, prefs.getInt("notification_size", 0));
        assertEquals("a", prefs.getString("notification_id_0", ""));
    }

    @Test
    public void broadcastWithoutMessagePostsNothing()
    {
        // The intent carries a title extra but no message extra, and the receiver must post
        // nothing for it.
        activity.sendBroadcast(new Intent(activity, LocalNotificationReceiver.class).putExtra("title", "Game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
