package lanridex.co.jp.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class NotificationBroadCastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), NotificationIntentService.class.getName());
        // setComponent returns the same Intent, so the extras travel on to the service unchanged.
        // Holds a wake lock until the service calls completeWakefulIntent.
        startWakefulService (context, intent.setComponent(component));
        setResultCode(Activity.RESULT_OK);
    }
}
