/*
 * Schedules timed local notifications for the Unity side and removes them again. sendNotification
 * packs the text and key into a broadcast Intent for NotificationBroadCastReceiver, then sets an
 * alarm for delay seconds from now. cancelLocalNotification rebuilds a matching PendingIntent from
 * the same key to drop that alarm. clearNotification removes notifications already on screen. The
 * key links the steps: it is the alarm's request code and, through the primary_key extra, the id
 * of the posted notification. Each method reads UnityPlayer.currentActivity, so it needs a current
 * Unity activity.
 */
package lanridex.co.jp.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification {
    public static void sendNotification(String message,
                                        String title,
                                        String ticker,
                                        int delay,
                                        int key) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, NotificationBroadCastReceiver.class);
        intent.putExtra("message", message);
        intent.putExtra("title", title);
        intent.putExtra("ticker", ticker);
        // NotificationIntentService shows a notification only when this flag is true.
        intent.putExtra("localNotification", true);
        // Becomes the notification id, so a later notification with the same key replaces a shown
        // one.
        intent.putExtra("primary_key", key);

        // Example: delay 90 at 12:00:00 gives a trigger time of 12:01:30. A delay of zero or less
        // gives a time not in the future, and AlarmManager fires such an alarm at once.
        Calendar calendar = Calendar.getInstance();

        // 現在日時をカレンダーにセット
        calendar.setTimeInMillis(System.currentTimeMillis());

        // delay 秒後に通知
        calendar.add(Calendar.SECOND, delay);

        // プライマリーキーとなるユニークIDは、アラーム、通知、インテントで共通のものにしておく
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                key,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // With request code key and FLAG_UPDATE_CURRENT, a second call with the same key reuses
        // the PendingIntent with new extras. Setting an alarm for an equal PendingIntent replaces
        // the earlier one, so at most one alarm waits per key.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // アラームを設定

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above this still fires at the given time while the device is idle
            // (Doze).
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, // どの時計を使って時間を経過させるかを指定
                    calendar.getTimeInMillis(),                                   // アラームが開始する時間をミリ秒で指定
                    pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 to 22 set() may be delivered late, so setExact is used to keep the time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, // どの時計を使って時間を経過させるかを指定
                    calendar.getTimeInMillis(),                                   // アラームが開始する時間をミリ秒で指定
                    pendingIntent);
        } else {
            // Before API 19, set() fires at the given time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, // どの時計を使って時間を経過させるかを指定
                    calendar.getTimeInMillis(),                                   // アラームが開始する時間をミリ秒で指定
                    pendingIntent);
        }
    }

    /**
     * ローカル通知を削除する
     * @param key 通知の登録時に使用したキー
     */
    public static void cancelLocalNotification(int key) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, NotificationBroadCastReceiver.class);
        // Alarms are matched by request code and an equal Intent, and extras are not compared. So
        // this Intent without extras still finds the alarm set with the same key.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                key,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // アラームの取得＆キャンセル
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // PendingIntent もキャンセルしておく
        pendingIntent.cancel();
    }

    /**
     * Removes every notification of this app that is currently shown. Alarms already scheduled are
     * not touched.
     */
    public static void clearNotification() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancelAll();
    }
}
