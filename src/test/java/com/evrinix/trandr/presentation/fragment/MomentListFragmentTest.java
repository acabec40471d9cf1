/*
 * Exercises the moments tab of the home activity under Robolectric. Each test seeds users,
 * moments, likes and comments through MomentSeed, logs in and opens the moments screen. It then
 * drives rows, pop-ups and menus, checking both the views and the server through call. Index 0 of
 * a MomentSeed user is used as the uid and index 1 as the token for call and post, and logIn
 * returns my uid. UI changes are polled with await rather than read once. The private helpers find
 * a tab's list fragment, collect a view's text across a list's rows, and read a moment's likers
 * from the server.
 */
package com.evrinix.trandr.presentation.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.PhotoViewActivity;
import com.evrinix.trandr.presentation.activity.ReportAbuseActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.evrinix.trandr.MomentSeed.await;
import static com.evrinix.trandr.MomentSeed.call;
import static com.evrinix.trandr.MomentSeed.find;
import static com.evrinix.trandr.MomentSeed.logIn;
import static com.evrinix.trandr.MomentSeed.openMoments;
import static com.evrinix.trandr.MomentSeed.photo;
import static com.evrinix.trandr.MomentSeed.post;
import static com.evrinix.trandr.MomentSeed.row;
import static com.evrinix.trandr.MomentSeed.text;
import static com.evrinix.trandr.MomentSeed.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MomentListFragmentTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    /** The list fragment of the moments tab's tab index, once added. */
    private static Fragment tab(HomeActivity home, int index) {
        // Only a MomentFragment with more than index child fragments qualifies; null is returned
        // until that list is added, which is why callers wrap tab in await.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MomentFragment && fragment.getChildFragmentManager().getFragments().size() > index) {
                return fragment.getChildFragmentManager().getFragments().get(index);
            }
        }
        return null;
    }

    /** The text of that view in each row of a pop-up list. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // getChildCount counts laid-out rows, not adapter items, so the texts are those on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    /** The uids of a moment's likers on the server, newest first. */
    private static String likers(String token, String momentId) {
        // Each uid is followed by one space, the last one too, so tests compare with strings such
        // as uid + " " + uid + " ".
        JSONArray array = call("moment/like_list", token, "moment_id", momentId).optJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            ids.append(array.optJSONObject(i).optString("uid")).append(' ');
        }
        return ids.toString();
    }

    @Test
    public void feedsShowMomentsRefreshAndLoadMore() {
        String[] ann = user("Ann"), bob = user("Bob"), vic = user("Vic");
        // Vic gets verifyStatus 4 on the server before posting, which makes Vic's moment the one
        // the verified tab lists.
        Users.set(Users.onServer(vic[0]), "verifyStatus", 4);
        post(vic[1], photo(vic[1]), "vic's");
        String photo = photo(ann[1]);
        // i runs 0 to 20, giving 21 moments, and "ann 21" is the 22nd; Bob likes and comments on
        // that newest one, so its row shows 1 and 1.
        for (int i = 0; i <= 20; i++) {
            post(ann[1], photo, "ann " + i);
        }
        String newest = post(ann[1], photo, "ann 21");
        call("moment/like", bob[1], "moment_id", newest);
        call("moment/comment", bob[1], "moment_id", newest, "content", "nice");
        logIn("Me");
        HomeActivity home = openMoments();

        View row = row(home, "ann 21");
        assertEquals("Ann", text(row, R.id.moment_sender_name));
        assertEquals("1", text(row, R.id.moment_like_count));
        assertEquals("1", text(row, R.id.moment_comment_count));
        ImageView image = row.findViewById(R.id.moment_image).findViewById(R.id.pending_image_img);
        await("the photo", () -> image.getDrawable() != null);

        // "ann 22" is posted after the screen opened, so it can show only after the pull-down
        // below refreshes the feed.
        post(ann[1], photo, "ann 22");
        View layout = home.findViewById(R.id.moment_moment_layout);
        long t = SystemClock.uptimeMillis();
        // A downward drag on the layout: down at y 50, moves every 30 px up to 650, then up, all
        // stamped with the same time t.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
        row(home, "ann 22");

        RecyclerView list = home.findViewById(R.id.moment_moment_list);
        // Each poll scrolls up 300 and then down 6000, so the list moves to its end again even if
        // it was already there; more than 20 items means the second page arrived.
        await("the second page", () -> {
            list.scrollBy(0, -300);
            list.scrollBy(0, 6000);
            return list.getAdapter().getItemCount() > 20;
        });
        // With the feed newest first, Ann's 23 moments put "ann k" at position 22 − k, so "ann 0"
        // is at 22; scrollToPosition lays that row out where find can reach it.
        list.scrollToPosition(22);
        await("the oldest moment, on the second page", () -> find(list, "ann 0") != null);

        ((TabLayout) home.findViewById(R.id.toolbar_tabs)).getTabAt(1).select();
        await("the verified list", () -> tab(home, 1) != null);
        View verified = tab(home, 1).getView();
        RecyclerView verifiedList = verified.findViewById(R.id.moment_moment_list);
        await("the verified feed", () -> verifiedList.getChildCount() > 0);
        // Only authors with verify_status 4 are listed there, and Ann is not verified.
        assertNull(find(verifiedList, "ann 22"));
        // The verified tab hides the create button.
        assertEquals(View.GONE, verified.findViewById(R.id.moment_create).getVisibility());
        await("Vic's moment", () -> find(verifiedList, "vic's") != null);
        View vics = find(verifiedList, "vic's").findViewById(R.id.moment_image);
        await("the verified moment's photo", () -> ((ImageView) vics.findViewById(R.id.pending_image_img)).getDrawable() != null);
        // The tap starts PhotoViewActivity, and that intent is used to build the viewer.
        vics.performClick();
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ImageView full = viewer.findViewById(R.id.photo_view_image_op);
        // The full-screen view passes once its drawable is a BitmapDrawable whose bitmap is 64
        // pixels wide.
        await("the photo full screen", () -> full.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void likeAndUnlikeShowTheChangeAndTheLikers() {
        String[] ann = user("Ann"), bob = user("Bob");
        String id = post(ann[1], photo(ann[1]), "like me");
        call("moment/like", bob[1], "moment_id", id);
        String me = logIn("Me");
        HomeActivity home = openMoments();

        View row = row(home, "like me");
        // The row shows "+1" at once; then the count reaches 2 (Bob and me), and the server lists
        // me before Bob.
        row.findViewById(R.id.moment_like_action).performClick();
        assertEquals("+1", text(row, R.id.moment_like_change_anim));
        await("the count after liking", () -> "2".equals(text(row(home, "like me"), R.id.moment_like_count)));
        await("the like on the server", () -> likers(ann[1], id).equals(me + " " + bob[0] + " "));

        ((GridView) row(home, "like me").findViewById(R.id.moment_like_list)).performItemClick(null, 0, 0);
        RecyclerView likers = home.findViewById(R.id.moment_liker_list);
        await("the likers", () -> texts(likers, R.id.moment_comment_sender_nick).equals(List.of("Me", "Bob")));

        // The liker icon in the pop-up unlikes: a PopupWindow whose content is a TextView shows
        // "-1", the row's count returns to 1 and only Bob stays on the server.
        home.findViewById(R.id.moment_comment_liker_liker_icon).performClick();
        PopupWindow change = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertEquals("-1", ((TextView) change.getContentView()).getText().toString());
        await("the row's count after unliking in the pop-up",
                () -> "1".equals(text(row(home, "like me"), R.id.moment_like_count)));
        await("the unlike on the server", () -> likers(ann[1], id).equals(bob[0] + " "));
    }

    @Test
    public void commentReplyAndPageTheComments() {
        String[] ann = user("Ann"), bob = user("Bob");
        String id = post(ann[1], photo(ann[1]), "talk to me");
        // 20 comments by Ann and then Bob's "hello" as the newest, 21 in all.
        for (int i = 0; i < 20; i++) {
            call("moment/comment", ann[1], "moment_id", id, "content", "c " + i);
        }
        call("moment/comment", bob[1], "moment_id", id, "content", "hello");
        String me = logIn("Me");
        HomeActivity home = openMoments();

        row(home, "talk to me").findViewById(R.id.moment_comment_action).performClick();
        RecyclerView comments = home.findViewById(R.id.moment_comment_list);
        await("the comments", () -> comments.getChildCount() > 0);
        View bobs = comments.getChildAt(0);
        assertEquals("Bob", text(bobs, R.id.moment_comment_sender_nick));
        assertEquals("hello", text(bobs, R.id.moment_comment_text));

        // Tapping a comment's frame makes the next send a reply, with the input prefilled as
        // "@Bob: ".
        bobs.findViewById(R.id.moment_comment_main_frame).performClick();
        EditText input = home.findViewById(R.id.message_send_text);
        assertEquals("@Bob: ", input.getText().toString());
        input.append("thanks");
        home.findViewById(R.id.message_send_button).performClick();
        // The reply shows on top as Me, its prefix shown in reply_at as "@Bob:" and the rest as
        // its text; trim allows for spacing left around the text.
        await("the reply", () -> "Me".equals(text(comments.getChildAt(0), R.id.moment_comment_sender_nick)));
        assertEquals("@Bob:", text(comments.getChildAt(0), R.id.moment_comment_reply_at));
        assertEquals("thanks", text(comments.getChildAt(0), R.id.moment_comment_text).trim());
        // The 21 seeded comments plus the reply give 22 on the row.
        assertEquals("22", text(row(home, "talk to me"), R.id.moment_comment_count));
        JSONArray stored = call("moment/comment_list", ann[1], "moment_id", id).optJSONArray("comments");
        assertEquals(me, stored.optJSONObject(0).optString("user_id"));
        assertEquals("Bob", stored.optJSONObject(0).optString("at"));
        assertEquals("thanks", stored.optJSONObject(0).optString("content").trim());

        // setText replaces the input, and a colon inside the text alone makes no reply: reply_at
        // is GONE and the stored at is empty.
        input.setText("One more thing: what camera?");
        home.findViewById(R.id.message_send_button).performClick();
        await("the plain comment", () -> "One more thing: what camera?".equals(text(comments.getChildAt(0), R.id.moment_comment_text)));
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.moment_comment_reply_at).getVisibility());
        assertEquals("", call("moment/comment_list", ann[1], "moment_id", id).optJSONArray("comments").optJSONObject(0).optString("at"));

        // After the two sends the list holds 23 comments, and "c 0", the oldest, shows only once
        // the next page loads.
        await("the second page of comments", () -> {
            comments.scrollBy(0, -300);
            comments.scrollBy(0, 6000);
            return texts(comments, R.id.moment_comment_text).contains("c 0");
        });
    }

    @Test
    public void thePhotoOpensAfterItsRowIsBoundAgain() {
        String[] ann = user("Ann");
        post(ann[1], photo(ann[1]), "see me");
        logIn("Me");
        HomeActivity home = openMoments();
        ImageView image = row(home, "see me").findViewById(R.id.moment_image).findViewById(R.id.pending_image_img);
        await("the photo", () -> image.getDrawable() != null);

        // A like in the pop-up binds the row to the same moment again.
        row(home, "see me").findViewById(R.id.moment_comment_action).performClick();
        home.findViewById(R.id.moment_comment_like_button).performClick();
        await("the row bound again", () -> "1".equals(text(row(home, "see me"), R.id.moment_like_count)));
        // Earlier starts are cleared, so the intent read after the image tap can only come from
        // that tap; comparing a possibly null intent by class name makes a missing start fail as
        // null instead of throwing.
        shadowOf(home).clearNextStartedActivities();
        row(home, "see me").findViewById(R.id.moment_image).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer == null ? null : viewer.getComponent().getClassName());
    }

    @Test
    public void twoQuickLikeTapsInThePopUpLikeAndUnlike() {
        String[] ann = user("Ann");
        post(ann[1], photo(ann[1]), "tap tap");
        logIn("Me");
        HomeActivity home = openMoments();

        row(home, "tap tap").findViewById(R.id.moment_comment_action).performClick();
        View like = home.findViewById(R.id.moment_comment_like_button);
        // Two taps back to back, then one second of main looper time; the pop-up's liker count
        // must end at "0".
        like.performClick();
        like.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0", ((TextView) home.findViewById(R.id.moment_comment_liker_liker_count)).getText().toString());
    }

    @Test
    public void aReplyWithItsPrefixDeletedIsAPlainComment() {
        String[] ann = user("Ann"), bob = user("Bob");
        String id = post(ann[1], photo(ann[1]), "reply or not");
        call("moment/comment", bob[1], "moment_id", id, "content", "hello");
        logIn("Me");
        HomeActivity home = openMoments();

        row(home, "reply or not").findViewById(R.id.moment_comment_action).performClick();
        RecyclerView comments = home.findViewById(R.id.moment_comment_list);
        await("the comments", () -> comments.getChildCount() > 0);
        comments.getChildAt(0).findViewById(R.id.moment_comment_main_frame).performClick();
        ((EditText) home.findViewById(R.id.message_send_text)).setText("just a comment");
        home.findViewById(R.id.message_send_button).performClick();
        await("the comment", () -> "just a comment".equals(text(comments.getChildAt(0), R.id.moment_comment_text)));
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.moment_comment_reply_at).getVisibility());
        assertEquals("", call("moment/comment_list", ann[1], "moment_id", id).optJSONArray("comments").optJSONObject(0).optString("at"));
    }

    @Test
    public void draggingTheHandleDownClosesThePopUp() {
        String[] ann = user("Ann");
        post(ann[1], photo(ann[1]), "drag me");
        logIn("Me");
        HomeActivity home = openMoments();

        row(home, "drag me").findViewById(R.id.moment_comment_action).performClick();
        View handle = home.findViewById(R.id.moment_comment_drag_holder);
        await("the pop-up laid out", () -> handle.getHeight() > 0);
        int[] at = new int[2];
        // The drag starts at the handle's centre in window coordinates; the events go to the decor
        // view so the window routes them to the pop-up.
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        View window = home.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 20 px, down to 200 below the start, idling the main looper 20 ms after
        // each.
        for (int dy = 20; dy <= 200; dy += 20) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 200, 0));
        // The pop-up counts as closed once its comment list is no longer found in the activity.
        await("the pop-up closed", () -> home.findViewById(R.id.moment_comment_list) == null);
    }

    @Test
    public void deleteOwnMomentReportAndBlockAnother() {
        String[] dan = user("Dan");
        post(dan[1], photo(dan[1]), "dan's");
        String me = logIn("Me");
        // The session token from SessionManager lets the test post "mine" as the logged-in user.
        String token = SessionManager.getSessionId();
        post(token, photo(token), "mine");
        HomeActivity home = openMoments();

        row(home, "mine").findViewById(R.id.moment_action).performClick();
        RecyclerView list = home.findViewById(R.id.moment_moment_list);
        // My own moment's menu offers delete; the server then holds no moments for my uid.
        home.findViewById(R.id.delete_options_delete).performClick();
        await("the deleted row", () -> find(list, "mine") == null);
        assertEquals(0, call("moment/user", token, "uid", me).optJSONArray("moments").length());

        row(home, "dan's").findViewById(R.id.moment_action).performClick();
        home.findViewById(R.id.report_options_report).performClick();
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportAbuseActivity.class.getName(), report.getComponent().getClassName());
        // The report intent carries Dan's uid, and the menu closes afterwards.
        assertEquals(dan[0], report.getStringExtra("uid"));
        await("the menu closed", () -> home.findViewById(R.id.report_options_block) == null);

        row(home, "dan's").findViewById(R.id.moment_action).performClick();
        home.findViewById(R.id.report_options_block).performClick();
        // Blocking removes Dan's rows, and the server no longer returns Dan's moments to my token.
        await("the blocked author's rows gone", () -> find(list, "dan's") == null);
        assertEquals("Dan has been blocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, call("moment/user", token, "uid", dan[0]).optJSONArray("moments").length());
    }

    @Test
    public void recreatedScreenKeepsOneListPerTabAndHidesTheUnselected() {
        logIn("Me");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.home_foot_tabs)).getTabAt(1).select();
        await("the moments tab", () -> controller.get().findViewById(R.id.toolbar_tabs) != null);
        ((TabLayout) controller.get().findViewById(R.id.toolbar_tabs)).getTabAt(1).select();
        await("the verified list", () -> tab(controller.get(), 1) != null);
        controller.recreate();
        await("the restored lists", () -> tab(controller.get(), 0) != null);
        List<Boolean> hidden = new ArrayList<>();
        // getParentFragment of list 0 is the restored MomentFragment; its children must be exactly
        // one shown list and one hidden list, in that order.
        for (Fragment list : tab(controller.get(), 0).getParentFragment().getChildFragmentManager().getFragments()) {
            hidden.add(list.isHidden());
        }
        assertEquals(List.of(false, true), hidden);
    }
}
