/*
 * Runs on the IntentService worker thread for each Intent forwarded by
 * NotificationBroadCastReceiver. It reads the extras and, when the localNotification flag is set,
 * builds and posts a notification. It then calls completeWakefulIntent to release the wake lock
 * the receiver took. setNotification picks the small icon and registers a channel on API 26 and
 * above. It builds a tap Intent for the activity named in the app's "activity" meta-data and posts
 * under the given key as id. A later notification with the same key therefore replaces the shown
 * one.
 */
package lanridex.co.jp.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NotificationIntentService extends IntentService {
    private final String TAG = "NotificationIntentService";

    public static final int NOTIFICATION_ID = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    /**
     * Name users see for the channel in the system notification settings.
     */
    private final String CHANNEL_NAME = "LanriDex Push Channel";

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        Bundle data = intent.getExtras ();
        if (!data.isEmpty ()) {
            // Intents without this flag post nothing and only release the wake lock below.
            if (data.getBoolean("localNotification", false)) {
                setNotification(data.getString("message", ""),
                        data.getString("title", ""),
                        data.getString("ticker", ""),
                        data.getInt("primary_key", 0));
            }
        }

        // Reached after the flag check whether or not a notification was posted, so the wake lock
        // ends once the intent is handled.
        NotificationBroadCastReceiver.completeWakefulIntent (intent);
    }

    protected void setNotification (String message, String title, String ticker, int key) {
        int smallIconId = 0;

        // app 情報の取得
        PackageManager packageManager = getPackageManager ();
        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA is needed so metaData is filled for the "activity" lookup further
            // down.
            applicationInfo = packageManager.getApplicationInfo (getPackageName (), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace ();
            // If the package cannot be found, nothing is posted. onHandleIntent still releases the
            // wake lock.
            return;
        }

        // 通知を表示するための icon の設定
        smallIconId = applicationInfo.icon;

        // 指定 color を持つ icon の設定があれば使用
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Above API 19 the app icon is replaced by the drawable named notify_col in this
            // package. getIdentifier returns 0 when no such drawable exists.
            smallIconId = this.getResources().getIdentifier("notify_col", "drawable", getPackageName());
        }

        //通知をコントロールするためのノティフィケーションマネージャーを取得
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // The channel id is the package name. Creating a channel whose id already exists keeps the
        // first channel's settings and only updates its name and description.
        String channelId = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 (OREO) 以上の場合
            // NotificationChannel の生成
            NotificationChannel notifyChannel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notifyChannel.setDescription("LanriDex push notification channel");
            notifyChannel.enableVibration(true);
            notifyChannel.enableLights(true);
            notifyChannel.setLightColor(Color.GREEN);
            // Shows only a redacted version of the notification on a secure lock screen.
            notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // ノティフィケーションチャンネルの登録
            notificationManager.createNotificationChannel (notifyChannel);
        }

        // 通知を表示すると Activity を起動するための Intent を生成
        String activity_name = applicationInfo.metaData.getString("activity");
        // A MAIN/LAUNCHER Intent for the meta-data activity. With RESET_TASK_IF_NEEDED, a tap
        // brings an existing task forward like a launcher tap.
        Intent notification_intent = new Intent (Intent.ACTION_MAIN);
        notification_intent.addCategory (Intent.CATEGORY_LAUNCHER);
        notification_intent.setClassName (getPackageName (), activity_name);
        notification_intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code key keeps tap intents apart per key. FLAG_CANCEL_CURRENT swaps out any
        // earlier one for the same key so the new Intent is used.
        PendingIntent contentIntent = PendingIntent.getActivity (
                this,
                key,
                notification_intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // BigTextStyle lets a long message expand. Auto-cancel removes the notification once
        // tapped.
        builder = new NotificationCompat.Builder(this, channelId)
                //アイコン、タイトル、テキストなどの設定
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setTicker(ticker)
                .setAutoCancel(true);
        // On API 19 and below, the small icon resource is decoded and also shown as the large
        // icon.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Bitmap icon = BitmapFactory.decodeResource (getResources (), smallIconId);
            builder.setLargeIcon(icon);
        }

        // 通知をタップすると生成した Intent でアクティビティが起動するように設定
        builder.setContentIntent (contentIntent);

        // 通知の表示
        notificationManager.notify (key, builder.build ());
    }
}
