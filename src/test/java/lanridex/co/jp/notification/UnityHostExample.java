/*
 * Walks through the plug-in once and prints what it did, with no assertions. It schedules a
 * notification from system properties and optionally cancels one key. It then fires every
 * remaining alarm through the receiver and service, prints each shown notification, and clears
 * them. Finally it launches SchemeActivity with a URL and prints what was started and what two
 * getUrl calls return. Integer.getInteger falls back to its default when the property is missing
 * or not a number, so delay becomes 60 and key becomes 1.
 */
package lanridex.co.jp.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: plays the host's part, which Unity and Android play in a game, and prints what the
 * plug-in did. Run with mvn -q test -Dtest=UnityHostExample [-Dmessage=.. -Dtitle=.. -Dticker=..
 * -Ddelay=seconds -Dkey=n -Dcancel=n -Durl=prj013://..].
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

        // The game starts; a Unity script schedules a notification and may cancel one.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The delay never holds back the loop below, because each alarm is sent directly rather
        // than waited for.
        LocalNotification.sendNotification(System.getProperty("message", "Your energy is full."),
                System.getProperty("title", "PRJ013"), System.getProperty("ticker", "Energy full"),
                Integer.getInteger("delay", 60), Integer.getInteger("key", 1));
        // If -Dcancel names the scheduled key, no alarm is left, so the loops below print nothing.
        if (System.getProperty("cancel") != null) {
            LocalNotification.cancelLocalNotification(Integer.getInteger("cancel"));
        }

        // Android's part: each alarm fires, the receiver starts the service, the service runs.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Due time is the trigger minus now, divided by 1000.0 and rounded: with the default
            // delay of 60 it prints about 60 s.
            System.out.println("alarm scheduled: key " + shadowOf(alarm.operation).getRequestCode()
                    + ", due in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
            alarm.operation.send();
            // The same delivery steps as runStartedService in LocalNotificationTest, without its
            // check on the service class.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(NotificationIntentService.class, service)
                    .create().get().onHandleIntent(service);
        }
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            // The text comes from EXTRA_BIG_TEXT, which the tests show equals the message, and the
            // icon id is mapped back to its resource entry name.
            System.out.println("notification shown: id " + shown.getId()
                    + ", title " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                    + ", ticker " + n.tickerText + ", channel " + n.getChannelId()
                    + ", icon " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                    + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        LocalNotification.clearNotification();
        // Prints 0 when clearNotification removed every shown notification.
        System.out.println("shown after clearNotification: " + notificationManager.getActiveNotifications().length);

        // A URL-scheme launch, then the game reads the URL. The log shows what reached Unity.
        ShadowLog.stream = System.out;
        // The URL comes from -Durl or defaults to the tests' URL; the ShadowLog stream set above
        // prints the UnitySendMessage line as it happens.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "prj013://open?stage=3")));
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        // Runs messages the activity posted within the next 20 ms before the result is read.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(scheme).getNextStartedActivity();
        System.out.println("SchemeActivity started: " + (started == null ? "nothing" : started.getComponent().getClassName())
                + ", finished: " + scheme.isFinishing());
        System.out.println("getUrl: " + SchemeActivity.getUrl());
        // Prints null, because the first getUrl consumed the URL.
        System.out.println("getUrl again: " + SchemeActivity.getUrl());
    }
}
