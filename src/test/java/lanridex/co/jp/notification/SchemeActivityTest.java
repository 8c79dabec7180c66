/*
 * Checks the URL-scheme entry point. An ACTION_VIEW intent with a prj013 URL must resolve through
 * the manifest to SchemeActivity. The activity passes the URL to Unity through UnitySendMessage,
 * which logs under the tag Unity, starts UnityPlayerActivity with REORDER_TO_FRONT, and finishes.
 * It also keeps the URL in static state that getUrl hands out once. clearUrl runs before each test
 * because that static URL outlives the test's activity.
 */
package lanridex.co.jp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Jobs 5 and 6: a URL-scheme launch reaches Unity and brings the game forward; Unity reads the URL. */
@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {
    private static final String URL = "prj013://open?stage=3";

    @Before
    public void noUrlYet() {
        SchemeActivity.clearUrl();
    }

    /** Starts the activity that the manifest gives the intent, as Android does. */
    private SchemeActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolution uses the manifest's intent filters, so this fails unless the scheme filter
        // points at SchemeActivity.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(SchemeActivity.class.getName(), name);
        SchemeActivity activity = Robolectric.buildActivity(SchemeActivity.class, intent).setup().get();
        // Advances the main looper by 20 ms so that messages the activity posted within that span
        // run before the checks.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return activity;
    }

    @Test
    public void urlLaunchReachesUnityAndBringsGameForward() {
        SchemeActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));

        // UnitySendMessage logs object, method and message separated by spaces: here
        // SchemeManager, OnOpenUrl and the URL.
        assertEquals("SchemeManager OnOpenUrl " + URL, ShadowLog.getLogsForTag("Unity").get(0).msg);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The flags must equal REORDER_TO_FRONT exactly, so an existing game activity is brought
        // forward instead of a second one being created.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getUrlAnswersOnceAndClearUrlDropsIt() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        assertEquals(URL, SchemeActivity.getUrl());
        // The first read consumes the URL, so the second returns null.
        assertNull(SchemeActivity.getUrl());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        // A second launch stores the URL again, and clearUrl drops it unread.
        SchemeActivity.clearUrl();
        assertNull(SchemeActivity.getUrl());
    }

    @Test
    public void launchWithoutUrlSendsNothingAndStartsNothing() {
        // Built without the resolve step, since an ACTION_VIEW intent with no data would not match
        // a scheme filter.
        SchemeActivity activity = Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no URL the activity must neither finish nor start anything.
        assertFalse(activity.isFinishing());
        assertNull(SchemeActivity.getUrl());
    }
}
