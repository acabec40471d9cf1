/*
 * Drives a full visit to another member's profile: it seeds the member's fields, album, private
 * photo and one moment directly into the in-process server, then opens the details screen from a
 * logged-in session. After checking what the screen renders, it sends a rose, adds a favourite and
 * requests private-photo access, then confirms each one on the server. It then opens the moment
 * list, files an abuse report with three photos, and blocks the member. The steps must run in this
 * order because they share the details activity, and blocking finishes it.
 */
package com.evrinix.trandr.presentation.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;
import com.evrinix.trandr.tool.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsActivityTest {
    /** The rose and favourite loading views animate a set with an endlessly repeating part, which simulated animations never end. */
    @Before
    public void setUp() {
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        // Restores the default so later tests in the same process get simulated animations again.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void profileOfAnotherUserAndWhatCanBeDoneThere() throws Exception {
        Users.User me = Users.add("Max", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "2");
        String[] fields = {"sexuality", "2", "birthday", "1992-03-04", "country", "3", "state", "8", "city", "20", "interested_in", "1,3",
                "height", "182", "headline", "Hi there", "about_me", "Likes hills", "about_my_match", "Kind", "hobbies", "1,2",
                "sexual_role", "1", "headimg", "h1"};
        // Each of these keys is written as "1" straight into the server record below, so every
        // matching profile row has a value to render.
        String[] ones = {"body_type", "ethnicity", "eye_color", "hair_color", "occupation", "education", "relationship", "have_children",
                "smoking", "drinking", "safe_sex", "sexual_orientation", "hiv_test"};
        String zoe = Users.add("Zoe", fields).id();
        // The server-side object is edited in place, so the app sees these values only when it
        // fetches the profile later.
        Object onServer = Users.onServer(zoe);
        for (String key : ones) {
            Users.<Map<String, String>>field(onServer, "fields").put(key, "1");
        }
        Users.<List<String>>field(onServer, "album").addAll(List.of("p1", "p2"));
        Users.<List<String>>field(onServer, "privateAlbum").add("q1");
        // The nested moment class is loaded through the server object's own class loader, so the
        // instance built here has the type the server's moment map holds.
        Constructor<?> moment = Class.forName("backend.Store$Moment", true, onServer.getClass().getClassLoader())
                .getDeclaredConstructor(String.class, String.class, long.class);
        moment.setAccessible(true);
        Object post = moment.newInstance("m" + zoe, zoe, System.currentTimeMillis());
        Users.set(post, "text", "Sunny day");
        Users.set(post, "photo", "");
        // Stores the post under the same key it was built with, so the moment list opened later
        // finds exactly one entry.
        Users.<Map<String, Object>>field(null, "moments").put("m" + zoe, post);

        // Granted before any screen opens, so the photo picks in the report flow are not stopped
        // by a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = Backend.logIn(me.email(), Users.PASSWORD);
        CommonUtil.openUserDetails(login, null, new People(zoe, "Zoe", "h1", 2));
        // Builds the details screen from the intent the login activity tried to start, so it gets
        // the same extras a real tap would pass.
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ViewPager album = details.findViewById(R.id.user_details_album);
        // The album turning visible is the sign that the profile request has completed and the
        // views are filled in.
        Backend.waitFor("the details", () -> album.getVisibility() == View.VISIBLE);

        assertEquals(4, album.getAdapter().getCount());
        assertEquals(View.GONE, details.findViewById(R.id.user_details_avatar).getVisibility());
        assertEquals("Zoe", text(details, R.id.user_details_nickname));
        // 182 cm is 71.65 in, which rounds to 72 in and is shown as 6 ft 0 in.
        assertEquals("6 ft 0 in", text(details, R.id.user_details_height));
        assertTrue(text(details, R.id.user_details_short_desc).endsWith(", Toronto, CA"));
        assertEquals("Likes hills", text(details, R.id.user_details_about_me));
        for (int id : new int[] {R.id.user_details_short_desc, R.id.user_details_headline, R.id.user_details_about_my_match,
                R.id.user_details_body_type, R.id.user_details_ethnicity, R.id.user_details_eye_color, R.id.user_details_hair_color,
                R.id.user_details_occupation, R.id.user_details_education, R.id.user_details_relationship, R.id.user_details_children,
                R.id.user_details_smoking, R.id.user_details_drinking, R.id.user_details_safe_sex, R.id.user_details_sexual_orientation,
                R.id.user_details_hiv_test}) {
            // Each row must be both on screen and non-empty; most of them depend on the keys set
            // to "1" above.
            assertTrue(details.findViewById(id).isShown() && !text(details, id).isEmpty());
        }
        for (int id : new int[] {R.id.user_details_interested_in, R.id.user_details_hobbies, R.id.user_details_sexual_role}) {
            // Comma-separated values such as "1,3" and "1,2" are rendered as child labels, so an
            // empty layout means the value was dropped.
            assertTrue(details.findViewById(id).isShown() && ((WrappedLabelLayout) details.findViewById(id)).getChildCount() > 0);
        }

        details.findViewById(R.id.user_details_send_rose).performClick();
        details.findViewById(R.id.user_details_add_fav).performClick();
        details.findViewById(R.id.album_private_photo_request).performClick();
        // The three taps are sent without waiting in between, and all three relations are then
        // checked together. The access request is stored with Zoe as the owner and the requester
        // as the target.
        Backend.waitFor("the rose, the favourite and the request", () -> Users.relation("has", "rose", me.id(), zoe)
                && Users.relation("has", "fav", me.id(), zoe) && Users.relation("has", "access_req", zoe, me.id()));
        // After the request, the button is made INVISIBLE rather than GONE, and the tip text
        // changes.
        Backend.waitFor("the request shown", () -> details.findViewById(R.id.album_private_photo_request).getVisibility() == View.INVISIBLE);
        assertEquals(details.getString(R.string.access_requested), text(details, R.id.album_private_photo_request_tip));

        details.findViewById(R.id.user_details_moments).performClick();
        Activity moments = Robolectric.buildActivity(UserMomentListActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // Runs the posted work for 200 ms so the list can start loading before the adapter is
        // polled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Backend.waitFor("the moments", () -> ((RecyclerView) moments.findViewById(R.id.moment_moment_list)).getAdapter().getItemCount() == 1);

        shadowOf(details).clickMenuItem(R.id.action_more);
        details.findViewById(R.id.report_options_report).performClick();
        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class, shadowOf(details).getNextStartedActivity())
                .setup().get();
        int[] adds = {R.id.report_abuse_image_add_1, R.id.report_abuse_image_add_2, R.id.report_abuse_image_add_3};
        for (int i = 0; i < adds.length; i++) {
            // Each round idles first so the options sheet from the previous pick is gone before
            // the next add button is tapped. The chosen photo then comes back as a gallery result
            // carrying a file URI.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            report.findViewById(adds[i]).performClick();
            report.findViewById(R.id.photo_options_choose).performClick();
            shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo("shot" + i + ".jpg"))));
        }
        report.findViewById(R.id.report_abuse_reason_option).performClick();
        ((ListView) report.findViewById(R.id.dialog_plus_list_view)).performItemClick(null, 1, 1);
        ((EditText) report.findViewById(R.id.report_abuse_content)).setText("Spam");
        report.findViewById(R.id.report_abuse_done).performClick();
        List<Map<String, Object>> reports = Users.field(null, "reports");
        Backend.waitFor("the report", () -> {
            // The scan holds the store's monitor, so it cannot overlap with code that changes the
            // list while holding that lock.
            synchronized (Users.field(Backend.server(), "store")) {
                return reports.stream().anyMatch(r -> me.id().equals(r.get("from")));
            }
        });
        Map<String, Object> sent = reports.stream().filter(r -> me.id().equals(r.get("from"))).findFirst().get();
        assertEquals(List.of(zoe, "2", "Spam"), List.of(sent.get("report_uid"), sent.get("type"), sent.get("content")));
        // One photo is expected for each of the three add slots filled above.
        assertEquals(3, ((List<?>) sent.get("photos")).size());

        shadowOf(details).clickMenuItem(R.id.action_more);
        // Lets the options sheet finish opening before the block button is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        details.findViewById(R.id.report_options_block).performClick();
        Backend.waitFor("the screen closed", details::isFinishing);
        // Blocking is recorded both in the local holder and, as the block list shows, on the
        // server.
        assertTrue(UserInfoHolder.getInstance().isBlockedUser(zoe));
        Activity blocked = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Backend.waitFor("the block list", () -> ((RecyclerView) blocked.findViewById(R.id.track_list_view)).getAdapter().getItemCount() == 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A small JPEG in the app's files, as a gallery pick hands it over. */
    private static File photo(String name) throws IOException {
        // Writes an 8×8 JPEG at quality 90 into the app's files directory; a second call with the
        // same name overwrites the file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
