/*
 * Handles a URL-scheme launch. When started with a data URI, it stores the URI string and sends it
 * to the Unity object SchemeManager via OnOpenUrl. About 10 ms later it starts the app's main
 * activity and finishes itself. Static fields pass the package, activity name and this instance
 * from onCreate to the static handler. getUrl lets Unity code read the stored URL once.
 */
package lanridex.co.jp.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SchemeActivity extends Activity {
    private static String dataString ;
    private static Activity mThisActivity = null;
    private static String package_name;
    private static String activity_name;

    /**
     * Returns the stored URL and clears it, so a second call returns null until the next launch.
     */
    public static String getUrl() {
        String data = dataString;
        dataString = null;

        return data;
    }

    public static void clearUrl() {
        dataString = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A launch without a data URI skips all of the steps below.
            if( (getIntent() != null) && (getIntent().getData()!=null) ) {
                PackageManager packageManager     = getPackageManager();
                ApplicationInfo applicationInfo   = packageManager.getApplicationInfo( getPackageName() , PackageManager.GET_META_DATA);
                if(applicationInfo != null) {
                    package_name   = getPackageName();
                    // Without the activity meta-data, the launcher activity is the main one.
                    activity_name  = (applicationInfo.metaData != null && applicationInfo.metaData.getString("activity") != null)
                            ? applicationInfo.metaData.getString("activity")
                            : packageManager.getLaunchIntentForPackage(package_name).getComponent().getClassName();
                }

                // Kept so Unity code can also fetch the URL later through getUrl.
                dataString = getIntent().getData().toString();

                UnityPlayer.UnitySendMessage("SchemeManager", "OnOpenUrl", getIntent().getData().toString() );
                mThisActivity=this;
                // Posts message 0 with a 10 ms delay. The switch to the main activity happens in
                // mMoveActivityHandler after onCreate returns.
                mMoveActivityHandler.sendEmptyMessageDelayed(0,10);
            }
        } catch ( Exception e ) {
            // Any failure here, such as no launch Intent for the package, is logged and the
            // activity closes.
            Log.e("SchemeActivity", "URL-scheme launch failed", e);
            finish();
        }
    }

    private static Handler mMoveActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing mThisActivity after the switch makes each launch move to the main activity
            // only once.
            if(mThisActivity!=null) {
                Intent intent = new Intent();
                intent.setClassName(package_name, activity_name);
                // REORDER_TO_FRONT brings a running instance of the main activity forward instead
                // of creating a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                mThisActivity.startActivity(intent);
                mThisActivity.finish();
                 mThisActivity  = null;
            }
        }
    };
}
