/*
 * Opens every activity the manifest declares and gathers the failures, rather than stopping at the
 * first. The launcher is opened first, before any login. Then two users are created and the first
 * logged in, a small PNG is written to the cache, and extras are prepared for the screens that
 * need them. Each screen is set up and given time for its HTTP calls to drain. It must then be
 * resumed, not finishing, and showing content. UCropActivity is skipped.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.model.AlbumData;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.network.NetworkService;
import com.loopj.android.http.AsyncHttpClient;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllActivitiesTest {
    @Test
    public void everyActivityOfTheManifestOpensWithItsLayout() throws Exception {
        Backend.server();
        Application app = RuntimeEnvironment.getApplication();
        // Collected rather than thrown, so one run reports every broken screen; the final
        // assertEquals against an empty list prints them all.
        List<String> faults = new ArrayList<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        open(launcher, main, faults);

        String email = Backend.newEmail("screens");
        String uid = Backend.addUser(email, "secret1", "nickname", "Screens", "sexuality", "1", "birthday", "1990-01-01",
                "country", "1", "state", "1", "city", "1", "interested_in", "2");
        // other's id is the subject handed to the chat, photo, report, details and moment-list
        // screens below.
        String other = Backend.addUser(Backend.newEmail("other"), "secret1", "nickname", "Other", "sexuality", "2",
                "birthday", "1992-02-02", "country", "1", "state", "1", "city", "2", "interested_in", "1");
        Backend.logIn(email, "secret1");
        // An 8×8 ARGB bitmap compressed to PNG gives CreateMomentActivity a real image file at the
        // path it receives.
        File photo = new File(app.getCacheDir(), "moment.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Intent> intents = new HashMap<>();
        // Only screens that need extras are listed; every other activity gets an empty Intent
        // through getOrDefault.
        intents.put(AlbumManageActivity.class.getName(), new Intent().putExtra("uid", uid)
                .putExtra("images", new ArrayList<>(Collections.singletonList(new AlbumData("a.jpg", true)))));
        intents.put(ChatActivity.class.getName(), new Intent().putExtra("user", new Friend(other, "Other")));
        intents.put(CreateMomentActivity.class.getName(), new Intent().putExtra("photo", photo.getPath()));
        intents.put(PhotoViewActivity.class.getName(), new Intent().putExtra("images", "a.jpg").putExtra("uid", other));
        intents.put(PreferenceActivity.class.getName(), new Intent().putExtra("type", "search_preference"));
        intents.put(RawHtmlActivity.class.getName(), new Intent().putExtra("title", "Terms")
                .putExtra("url", Backend.server().baseUrl()));
        intents.put(ReportAbuseActivity.class.getName(), new Intent().putExtra("uid", other));
        intents.put(UserDetailsActivity.class.getName(), new Intent().putExtra("uid", other).putExtra("nickname", "Other"));
        intents.put(UserMomentListActivity.class.getName(), new Intent().putExtra("uid", other).putExtra("nickname", "Other"));

        // GET_ACTIVITIES is what fills the activities array from the manifest.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // The launcher was already opened before login. UCropActivity comes from the crop
            // library and is left out.
            if (!info.name.equals(launcher) && !info.name.equals(UCropActivity.class.getName())) {
                open(info.name, intents.getOrDefault(info.name, new Intent()), faults);
            }
        }
        assertEquals(new ArrayList<String>(), faults);
    }

    /**
     * Any Throwable, assertion errors included, is caught and recorded under the activity's name
     * after its stack trace is printed.
     */
    private static void open(String name, Intent intent, List<String> faults) {
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // Reads the private asynClient field of NetworkService's singleton to get the HTTP
            // client's thread pool, whose active count shows when requests have drained.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) ReflectionHelpers.getField(
                    NetworkService.getInstance(), "asynClient")).getThreadPool();
            // Repeated so that a request started by an answer to an earlier one is waited for too,
            // not only the first round.
            for (int i = 0; i < 3; i++) {
                Backend.waitFor("the answers to " + name, () -> pool.getActiveCount() == 0);
            }
            // The lifecycle monitor must report RESUMED, so a screen that paused or stopped itself
            // during setup is caught here.
            assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
            assertFalse("finishing", activity.isFinishing());
            // A child under android.R.id.content means a content view was set.
            assertTrue("no content view", ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        } catch (Throwable t) {
            t.printStackTrace();
            faults.add(name + ": " + t);
        }
    }
}
