/*
 * Exercises the quick-match card stack on the home screen. Users are seeded on the test backend
 * and home opens at a given position. Swipes on the top card are then checked against the like,
 * pass and match relations the backend records. The daily like limit is reached by bumping the
 * counter in UserInfoHolder rather than by swiping, and VIP status is switched on locally to lift
 * it. A second test checks that rebuilding the quick-match view keeps exactly one spark child
 * fragment and the same number of cards.
 */
package com.evrinix.trandr.presentation.fragment;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.presentation.activity.ChatActivity;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.widget.card.CardQueueView;
import com.evrinix.trandr.presentation.widget.card.PlayCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickMatchSparkFragmentTest {
    @Test
    public void swipesLikePassMatchAndStopAtTheDailyLimit() {
        // Ari is interested in sexuality 6, the value every candidate has; admirer already likes
        // Ari, so liking admirer back forms a match.
        Users.User me = Users.add("Ari", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "6");
        Users.User admirer = Users.add("Ada", "sexuality", "6", "birthday", "1991-01-01");
        Users.User fourth = Users.add("Dee", "sexuality", "6", "birthday", "1992-01-01");
        Users.User third = Users.add("Cai", "sexuality", "6", "birthday", "1993-01-01");
        Users.User first = Users.add("Bo", "sexuality", "6", "birthday", "1994-01-01");
        Users.relation("put", "like", admirer.id(), me.id());
        HomeActivity home = Users.home(me, -41.29, 174.78);
        // No gender selection list is expected for a user who already has interested_in.
        assertNull(home.findViewById(R.id.gender_select_list));

        CardQueueView cards = home.findViewById(R.id.quick_match_card_view);
        // Waits until the queue holds QUEUE_SIZE cards.
        Backend.waitFor("the cards", () -> cards.getChildCount() == CardQueueView.QUEUE_SIZE);
        assertEquals(first.id(), top(cards).getContent().getId());

        swipe(cards, false);
        // The pass is confirmed on the server, not in the view.
        Backend.waitFor("the pass", () -> Users.relation("has", "pass", me.id(), first.id()));

        // 89 likes earlier today: the 90th shows how many are left.
        for (int i = 0; i < 89; i++) {
            UserInfoHolder.getInstance().addMatchPlayRoundCount();
        }
        assertEquals(third.id(), top(cards).getContent().getId());
        swipe(cards, true);
        Backend.waitFor("the like", () -> Users.relation("has", "like", me.id(), third.id()));
        TextView countdown = home.findViewById(R.id.quick_match_like_countdown);
        // 89 counted likes plus this one make 90, and 10 remain, so the limit expected here is
        // 100.
        assertEquals("10 likes left", countdown.getText().toString());
        closeDialog(countdown);

        // At the limit a right swipe only offers VIP; a left one still passes.
        for (int i = 0; i < 10; i++) {
            UserInfoHolder.getInstance().addMatchPlayRoundCount();
        }
        // Ten more counted likes reach 100, so this right swipe sends no like; it opens the VIP
        // dialog, and the card stays on top.
        swipe(cards, true);
        assertNotNull(home.findViewById(R.id.dialog_vip_main));
        home.findViewById(R.id.dialog_vip_close).performClick();
        // Lets the dialog close before the top card is read again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(fourth.id(), top(cards).getContent().getId());
        swipe(cards, false);
        Backend.waitFor("the pass at the limit", () -> Users.relation("has", "pass", me.id(), fourth.id()));
        // Passing at the limit records a pass but no like.
        assertFalse(Users.relation("has", "like", me.id(), fourth.id()));

        // A VIP (set here by the test only) has no limit and may chat with a match.
        UserInfoHolder.getInstance().getProfile().setVipStatus(1);
        assertEquals(admirer.id(), top(cards).getContent().getId());
        swipe(cards, true);
        // Liking a user who already liked Ari opens the match screen, which shows both pictures.
        Backend.waitFor("the match screen", () -> home.findViewById(R.id.quickmatch_success_tip) != null);
        assertTrue(Users.relation("has", "match", me.id(), admirer.id()));
        assertEquals("You have matched with Ada!", ((TextView) home.findViewById(R.id.quickmatch_success_tip)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.quickmatch_success_user_image_1).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.quickmatch_success_user_image_2).getVisibility());
        home.findViewById(R.id.match_success_send_message).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the matched user as a serializable Friend under the key user.
        assertEquals(admirer.id(), ((Friend) chat.getSerializableExtra("user")).getId());
    }

    @Test
    public void aRecreatedViewKeepsOneSparkTabWithItsCards() {
        Users.User me = Users.add("Kai", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "6");
        Users.add("Lu", "sexuality", "6", "birthday", "1994-01-01");
        HomeActivity home = Users.home(me, -36.85, 174.76);
        Backend.waitFor("the cards", () -> ((CardQueueView) home.findViewById(R.id.quick_match_card_view)).getChildCount() > 0);
        int shown = ((CardQueueView) home.findViewById(R.id.quick_match_card_view)).getChildCount();

        // Detached and attached again, as on a return from the back stack: its view is made anew.
        FragmentManager manager = home.getSupportFragmentManager();
        // Keeps the last QuickMatchFragment in the manager's list.
        Fragment quickMatch = null;
        for (Fragment fragment : manager.getFragments()) {
            quickMatch = fragment instanceof QuickMatchFragment ? fragment : quickMatch;
        }
        // commitNow runs each transaction at once, so the view is destroyed and built again before
        // anything is counted.
        manager.beginTransaction().detach(quickMatch).commitNow();
        manager.beginTransaction().attach(quickMatch).commitNow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        int sparks = 0;
        for (Fragment fragment : quickMatch.getChildFragmentManager().getFragments()) {
            sparks += fragment instanceof QuickMatchSparkFragment ? 1 : 0;
        }
        // The rebuilt view must not add a second spark fragment beside the first.
        assertEquals(1, sparks);
        assertEquals(shown, ((CardQueueView) Users.shown(home, R.id.quick_match_card_view)).getChildCount());
    }

    /** Taps outside the dialog that holds the view, as one closes it. */
    private static void closeDialog(View inside) {
        // The view two levels up is taken as the dialog's outer layer; a single DOWN at x 1 and
        // one pixel above its bottom edge lands outside the content.
        View layer = (View) inside.getParent().getParent();
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, layer.getHeight() - 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static PlayCardView top(CardQueueView cards) {
        // Children are drawn in order, so the last child is the card on top.
        return (PlayCardView) cards.getChildAt(cards.getChildCount() - 1);
    }

    /** Drags the top card 400 px sideways and lets it fly off. */
    private static void swipe(CardQueueView cards, boolean right) {
        View card = top(cards);
        // The touch starts at x 400 and ends at 800 for right or 0 for left, the same 400 px
        // either way.
        float to = right ? 800 : 0;
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 500, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, 500, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, 500, 0));
        // One second of looper time lets the fly-off animation and its callbacks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
