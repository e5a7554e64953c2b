/*
 * Checks that scheduling sets a wake-up alarm and that, when it fires, NotificationPublisher's
 * receiver posts the notification. The tests fire alarms by hand through fire, which idles the
 * main looper so the broadcast reaches the receiver and then reads the posted notification by id.
 * A schedule must come before its fire; schedule does both for the common case. Robolectric's
 * clock stays still unless moved, so trigger times can be compared exactly.
 */
package com.zalsavio.misc;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager shown = shadowOf(activity.getSystemService(NotificationManager.class));

    // the device fires the next alarm; its broadcast reaches the manifest's receiver
    private Notification fire(int id) {
        // Takes the alarm due soonest; eachIdKeepsItsOwnAlarm relies on a 30 s alarm coming before
        // a 60 s one and on a fired alarm leaving the queue.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast is delivered only when the looper runs, so reading before this would find
        // no notification.
        shadowOf(Looper.getMainLooper()).idle();
        return shown.getNotification(id);
    }

    /**
     * Always uses the text "Come back!", so tests vary only id, title, delay and ongoing.
     */
    private Notification schedule(int id, String title, int delay, boolean ongoing) {
        NotificationPublisher.ScheduleNotification(activity, id, title, "Come back!", delay, ongoing);
        return fire(id);
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires() {
        // Read before scheduling; the paused clock makes a 60 s delay land exactly at now + 60000.
        long now = SystemClock.elapsedRealtime();
        NotificationPublisher.ScheduleNotification(activity, 7, "Reward", "Come back!", 60, false);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime);
        // Nothing is posted until the alarm fires.
        assertTrue(shown.getAllNotifications().isEmpty());

        Notification notification = fire(7);
        assertEquals("Reward", notification.extras.getString(EXTRA_TITLE));
        assertEquals("Come back!", notification.extras.getString(EXTRA_TEXT));
        assertNotNull(notification.getSmallIcon());
        // A tap on the notification should open the activity that scheduled it, read from the
        // PendingIntent's saved intent.
        assertEquals(activity.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void ongoingDecidesWhetherTheNotificationClears() {
        // ongoing false leaves the FLAG_NO_CLEAR bit at 0; true sets it.
        assertEquals(0, schedule(1, "Reward", 60, false).flags & FLAG_NO_CLEAR);
        assertEquals(FLAG_NO_CLEAR, schedule(2, "Reward", 60, true).flags & FLAG_NO_CLEAR);
    }

    @Test
    public void eachIdKeepsItsOwnAlarm() {
        // Id 1 is due at 60 s and id 2 at 30 s; if the second schedule replaced the first alarm,
        // fire(1) would find nothing.
        NotificationPublisher.ScheduleNotification(activity, 1, "First", "first", 60, false);
        assertEquals("Second", schedule(2, "Second", 30, false).extras.getString(EXTRA_TITLE));
        assertEquals("First", fire(1).extras.getString(EXTRA_TITLE));
    }

    @Test
    public void broadcastWithoutIdPostsUnderZero() {
        Notification notification = new Notification.Builder(activity).build();
        // The intent carries no id extra, and the receiver is expected to post under id 0.
        new NotificationPublisher().onReceive(activity, new Intent().putExtra(NotificationPublisher.NOTIFICATION, notification));
        // assertSame requires the very object from the extra to be posted.
        assertSame(notification, shown.getNotification(0));
    }

    @Test
    public void cancelNotificationRemovesTheShownNotification() {
        schedule(7, "Reward", 60, false);
        // The notification has already been shown, so cancel must remove it from the manager.
        NotificationPublisher.CancelNotification(activity, 7);
        assertTrue(shown.getAllNotifications().isEmpty());
    }
}
