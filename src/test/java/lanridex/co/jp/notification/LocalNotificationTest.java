/*
 * Drives the notification plug-in under Robolectric the way a Unity game and Android would. A
 * static LocalNotification call schedules an alarm. Sending that alarm's PendingIntent broadcasts
 * to the receiver, the receiver starts NotificationIntentService, and running the service posts
 * the notification. Each test first sets up a UnityPlayerActivity, which makes itself
 * UnityPlayer.currentActivity. The tests then check the alarm and notification managers through
 * their shadows. Delivery takes two steps in a fixed order: the main looper is idled so the
 * broadcast reaches the receiver, then the recorded started service is handled by calling
 * onHandleIntent directly.
 */
package lanridex.co.jp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.lanridex.PRJ013.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** Jobs 1 to 4: schedule, show, cancel and clear, from Unity's static calls to the shown notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Robolectric gives each test a fresh application, so startGame fetches these again before
     * every test.
     */
    private Application app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = app.getSystemService(AlarmManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
        // Setting up the activity makes it UnityPlayer.currentActivity, which happens before any
        // LocalNotification call in every test.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Runs the service that the manifest's receiver started for a delivered broadcast. */
    private void runStartedService() {
        // Idling delivers the pending broadcast, so the receiver runs and its startService call is
        // recorded; without this, getNextStartedService would find no intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Fails here if the receiver started anything other than NotificationIntentService.
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // The service is only recorded as started, not run, so onHandleIntent is called on this
        // thread and the notification is posted before the caller's assertions.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().get().onHandleIntent(service);
    }

    private void fire(ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        // Sending the captured PendingIntent broadcasts its saved intent as the alarm would,
        // ignoring the trigger time, so even a 60 s alarm fires at once.
        alarm.operation.send();
        runStartedService();
    }

    @Test
    public void sendNotificationSchedulesExactAlarmForReceiver() {
        // Read before the call, so with delay 60 the expected trigger is now + 60 000 ms, and the
        // 1 000 ms delta absorbs time spent inside sendNotification.
        long now = System.currentTimeMillis();
        LocalNotification.sendNotification("Energy is full", "Game", "Full!", 60, 7);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        // RTC_WAKEUP with allow-while-idle means wall-clock time, waking the device even in idle
        // mode.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(now + 60_000, alarm.getTriggerAtMs(), 1_000);
        // The notification key is also the PendingIntent request code, which is how later tests
        // tell alarms apart and cancel one by key.
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationBroadCastReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Energy is full", intent.getStringExtra("message"));
        assertEquals("Game", intent.getStringExtra("title"));
        assertEquals("Full!", intent.getStringExtra("ticker"));
        // Only intents with this flag lead to a shown notification; the next-but-one test sends
        // one without it.
        assertTrue(intent.getBooleanExtra("localNotification", false));
        assertEquals(7, intent.getIntExtra("primary_key", 0));
    }

    @Test
    public void firedAlarmShowsNotificationAndReleasesWakeLock() throws Exception {
        LocalNotification.sendNotification("Energy is full", "Game", "Full!", 0, 7);
        fire(shadowOf(alarmManager).getNextScheduledAlarm());

        // The key 7 passed to sendNotification becomes the notification id.
        Notification n = shadowOf(notificationManager).getNotification(7);
        assertNotNull(n);
        assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Energy is full", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Full!", n.tickerText.toString());
        assertEquals(R.drawable.notify_col, n.getSmallIcon().getResId());
        // The channel id is the package name, and that channel must also be registered with the
        // manager.
        assertEquals(app.getPackageName(), n.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel(app.getPackageName()));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // The most recently created wake lock must be released once the service has posted the
        // notification.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void intentWithoutLocalNotificationShowsNothingAndReleasesWakeLock() {
        // Broadcasts straight to the receiver with message, title and key but no localNotification
        // extra, so the service runs yet must post nothing.
        app.sendBroadcast(new Intent(app, NotificationBroadCastReceiver.class)
                .putExtra("message", "m").putExtra("title", "t").putExtra("primary_key", 3));
        runStartedService();

        assertEquals(0, notificationManager.getActiveNotifications().length);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A wake lock is still created on this path and must be released even though nothing was
        // shown.
        assertNotNull(wakeLock);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void sameKeyTwiceLeavesOneAlarmAndOneNotification() throws Exception {
        // Both calls use key 5, so the second alarm replaces the first; the test expects one alarm
        // whose intent carries the second message.
        LocalNotification.sendNotification("first", "Game", "1", 0, 5);
        LocalNotification.sendNotification("second", "Game", "2", 0, 5);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        fire(alarms.get(0));
        assertEquals(1, notificationManager.getActiveNotifications().length);
        Notification n = shadowOf(notificationManager).getNotification(5);
        assertEquals("second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancelRemovesOnlyThatKeysAlarm() {
        // A 60 s delay keeps both alarms pending; cancelling key 1 must leave only the alarm with
        // request code 2.
        LocalNotification.sendNotification("one", "Game", "1", 60, 1);
        LocalNotification.sendNotification("two", "Game", "2", 60, 2);

        LocalNotification.cancelLocalNotification(1);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(2, shadowOf(alarms.get(0).operation).getRequestCode());
    }

    @Test
    public void clearNotificationRemovesShownAndKeepsPendingAlarms() throws Exception {
        LocalNotification.sendNotification("now", "Game", "1", 0, 1);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so after key 2 is
        // scheduled the list holds key 2's alarm alone.
        fire(shadowOf(alarmManager).getNextScheduledAlarm());
        LocalNotification.sendNotification("later", "Game", "2", 600, 2);
        assertEquals(1, notificationManager.getActiveNotifications().length);

        LocalNotification.clearNotification();

        assertEquals(0, notificationManager.getActiveNotifications().length);
        // clearNotification removes shown notifications only; key 2's pending alarm survives.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
