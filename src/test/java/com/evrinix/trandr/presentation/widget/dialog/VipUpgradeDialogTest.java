/*
 * Runs under Robolectric against the server reached through Backend. It makes two accounts and
 * logs in as each in turn. It then checks that a VIP upgrade dialog opens from each entry point
 * and that closing or submitting it removes it again. For Bo's pass it also checks the dialog's
 * contents: the pager, the plan choice, the two links in the billing tip and submit. sendRose
 * sends its request through NetworkService with the logged-in session's token, so it must run
 * after Backend.logIn. closeOffer expects an offer to be open, so each use must follow the click
 * that shows one.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.NotificationListActivity;
import com.evrinix.trandr.presentation.activity.PreferenceActivity;
import com.evrinix.trandr.presentation.activity.RawHtmlActivity;
import com.evrinix.trandr.presentation.activity.UserDetailsActivity;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipUpgradeDialogTest {
    @Test
    public void offerOpensFromEachPlaceAndLeavesTheUserUnpaid() {
        String emailA = Backend.newEmail("vipa"), emailB = Backend.newEmail("vipb");
        // addUser returns Ada's uid, which is needed twice: as the details screen's "uid" extra
        // and as the rose's recipient. Bo's returned uid is not used.
        String a = Backend.addUser(emailA, "secret1", "nickname", "Ada", "sexuality", "2", "birthday", "1990-01-01", "interested_in", "1");
        Backend.addUser(emailB, "secret1", "nickname", "Bo", "sexuality", "1", "birthday", "1990-01-01");

        // Bo must be logged in before sendRose runs, because sendRose reads its token from
        // SessionManager.
        Backend.logIn(emailB, "secret1");
        Intent intent = new Intent().putExtra("uid", a).putExtra("nickname", "Ada");
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();
        View chat = details.findViewById(R.id.user_details_chat);
        // Clicking before a listener is attached would do nothing, so the test polls until the
        // chat button has one.
        Backend.waitFor("Ada's details", chat::hasOnClickListeners);
        // This rose, from Bo to Ada, is what gives Ada's roses tab an item to tap later on.
        sendRose(a);
        // Bo is not VIP: chatting with Ada offers VIP, its six benefit pages turning by themselves and three plans.
        chat.performClick();

        // The offer's views are found through the activity, so the dialog is expected inside the
        // activity's own view tree.
        ViewPager pages = details.findViewById(R.id.dialog_vip_intro_pager);
        assertEquals(6, pages.getAdapter().getCount());
        // Advancing the main looper by five seconds gives the pager time to turn by itself exactly
        // once, from page 0 to page 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pages.getCurrentItem());
        // Choosing the 6-month plan shows its saving label and hides the 3-month one.
        details.findViewById(R.id.vip_price_6_mo_text).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.dialog_vip_save_6).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.dialog_vip_save_3).getVisibility());

        TextView tip = details.findViewById(R.id.billing_tip);
        // The tip's text must be a Spanned; the test expects exactly two clickable links in it.
        ClickableSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(tip);
            // getNextStartedActivity takes each started intent off the queue, so each link's
            // launch is checked on its own.
            assertEquals(RawHtmlActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        }
        // No billing service here: subscribing closes the offer and Bo stays unpaid.
        details.findViewById(R.id.dialog_vip_submit).performClick();
        Backend.waitFor("the offer to close", () -> details.findViewById(R.id.dialog_vip_submit) == null);
        // Submitting with no billing service leaves the cached profile without VIP.
        assertFalse(UserInfoHolder.getInstance().getProfile().isVip());

        // Ada, not VIP either, meets the offer at the like limit, the top VIP icon, the Me tab, her members-only list
        // of roses, the filters and a notification's avatar.
        Backend.logIn(emailA, "secret1");
        // The permissions and a location fix timestamped with the current time are set up before
        // HomeActivity is built, so the screen has a location from its start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup cards = home.findViewById(R.id.quick_match_card_view);
        Backend.waitFor("the cards", () -> cards.getChildCount() > 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // This puts the play count at its limit, so the swipe that follows meets the offer instead
        // of a like.
        UserInfoHolder.getInstance().setMaxMatchPlayCount();
        // The last child is the card on top.
        View top = cards.getChildAt(cards.getChildCount() - 1);
        // The touch goes down at x=100 and comes up at x=700 after 50 ms, with no move events in
        // between: a 600 px drag to the right.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 700, 300, 0));
        closeOffer(home);
        home.findViewById(R.id.quick_match_top_vip_icon).performClick();
        closeOffer(home);
        TabLayout tabs = home.findViewById(R.id.home_foot_tabs);
        tabs.getTabAt(4).select();
        // Running the queued main-thread work lets the Me tab's content attach before its button
        // is looked up.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.fragment_profile_upgrade_vip_btn).performClick();
        closeOffer(home);
        tabs.getTabAt(3).select();
        Backend.waitFor("the roses", () -> home.findViewById(R.id.track_item_avatar) != null);
        home.findViewById(R.id.track_item_avatar).performClick();
        closeOffer(home);

        PreferenceActivity filters = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent().putExtra("type", "search_preference")).setup().get();
        filters.findViewById(R.id.preference_upgrade_button).performClick();
        closeOffer(filters);

        NotificationListActivity notes = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.waitFor("the notification", () -> notes.findViewById(R.id.notification_item_avatar) != null);
        notes.findViewById(R.id.notification_item_avatar).performClick();
        closeOffer(notes);
    }

    /** Sends a rose to uid as the app does, without the screen's endless animation that would keep the looper busy. */
    private static void sendRose(String uid) {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", uid);
        // A one-element array lets the anonymous callback set a flag that the wait can read.
        boolean[] sent = {false};
        NetworkService.getInstance().submitRequest("connection/send_rose", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                sent[0] = true;
            }

            @Override
            public void onFail(JSONObject response) {
            }

            @Override
            public void onCancel() {
            }
        });
        // Only onSuccess sets the flag, so a failed or cancelled request leaves this wait unmet.
        Backend.waitFor("the rose", () -> sent[0]);
    }

    /**
     * Asserts that an offer is showing, closes it, and waits until it is gone. The next entry
     * point's lookup of R.id.dialog_vip_close then finds only the new dialog.
     */
    private static void closeOffer(Activity activity) {
        View close = activity.findViewById(R.id.dialog_vip_close);
        assertNotNull("the VIP offer", close);
        close.performClick();
        Backend.waitFor("the offer to close", () -> activity.findViewById(R.id.dialog_vip_close) == null);
    }
}
