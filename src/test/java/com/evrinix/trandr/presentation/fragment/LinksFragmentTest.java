/*
 * Drives the links screen of the home activity under Robolectric. Each test seeds data through
 * MeKit.api calls, then reads tab badges, list rows and started intents. The first test seeds
 * roses, favourites, views and likes, opens home tab 3, and walks the connection and history
 * sub-tabs with visit. visit selects each tab, checks the leading nicknames through names, and
 * waits for that tab's badge to clear. badges, names and row all read a SubLinkFragment's
 * titleTabs and its current fragment's list, so a tab must be selected before its rows are read.
 * The other tests cover fragment restoration after recreate and block-list paging after an
 * unblock.
 */
package com.evrinix.trandr.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.presentation.activity.BlockListActivity;
import com.evrinix.trandr.presentation.activity.ChatActivity;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.UserDetailsActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinksFragmentTest {
    @Before
    public void setUp() {
        // Called before every test, ahead of any seeding the test does.
        Backend.server();
    }

    @Test
    public void everyLinkListShowsItsPeopleAndBadgeAndRowsSendRosesAndOpenChatsAndProfiles() throws Exception {
        String[] me = MeKit.user("lea"), rose = null, fav = MeKit.user("fav"), viewer = MeKit.user("vic"),
                fan = MeKit.user("fan"), liked = MeKit.user("lik"), liker = MeKit.user("lkr"), match = MeKit.user("mat");
        String mine = MeKit.token(me[0]);
        // Each of the 21 passes makes a new sender, so rose ends as the 21st and newest; that is
        // one more than the 20 rows the roses list first shows, which forces a second page.
        for (int i = 0; i < 21; i++) {
            rose = MeKit.user("ros");
            MeKit.api("connection/send_rose", "token", MeKit.token(rose[0]), "uid", me[1]);
        }
        MeKit.api("connection/fav", "token", mine, "uid", fav[1]);
        MeKit.api("user/detail", "token", MeKit.token(viewer[0]), "uid", me[1]);
        MeKit.api("connection/fav", "token", MeKit.token(fan[0]), "uid", me[1]);
        // liker and match both like me, and the next lines have me like liked and match, so match
        // sits in both like lists and in matches while liker is only in likes of me.
        MeKit.api("match/action", "token", MeKit.token(liker[0]), "uid", me[1], "option", "like");
        MeKit.api("match/action", "token", MeKit.token(match[0]), "uid", me[1], "option", "like");
        MeKit.api("match/action", "token", mine, "uid", liked[1], "option", "like");
        MeKit.api("match/action", "token", mine, "uid", match[1], "option", "like");
        // MeKit.home opens home on tab 3, whose active fragment is the LinksFragment.
        HomeActivity home = MeKit.home(me[0], 3);
        LinksFragment links = (LinksFragment) home.getActiveFragment();
        MeKit.later(100);
        SubLinkFragment connections = (SubLinkFragment) links.getChildFragmentManager().getFragments().get(0);
        // Tab 0 is left out of the comparison; tab 1, my own favourite, shows no count, and tabs 2
        // and 3 show the one viewer and the one fan.
        assertEquals(Arrays.asList("", "1", "1"), badges(connections).subList(1, 4));
        // The roses list must start with rose[2], the last sender, so that list runs newest first.
        String[][] lists = {{rose[2]}, {fav[2]}, {viewer[2]}, {fan[2]}};
        visit(connections, lists);

        // The first row's parent is the roses RecyclerView, which holds 20 of the 21 senders at
        // first.
        RecyclerView roses = (RecyclerView) row(connections, 0).getParent();
        assertEquals(20, roses.getAdapter().getItemCount());
        // Scrolling far past the end loads the next page, 20 to 21; scrolling back puts row 0 in
        // view again for the clicks below.
        roses.scrollBy(0, 100000);
        Backend.waitFor("the next page", () -> roses.getAdapter().getItemCount() == 21);
        roses.scrollBy(0, -100000);
        View roseRow = row(connections, 0);
        // Without VIP, the avatar on a rose row brings up the VIP dialog.
        roseRow.findViewById(R.id.track_item_avatar).performClick();
        assertNotNull(home.findViewById(R.id.dialog_vip_main));
        // The rose animation repeats forever; frames then come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        roseRow.findViewById(R.id.track_item_rose).performClick();
        // rose is reassigned in the loop, so it is not effectively final and cannot be captured by
        // the lambda; last is a copy that can.
        String[] last = rose;
        Backend.waitFor("the rose back", () -> MeKit.api("connection/myrose_list", "token", MeKit.token(last[0]))
                .optJSONArray("items").length() == 1);
        // Row 1 is the first row of tab 1, the favourites list; its avatar starts
        // UserDetailsActivity with the favourite's uid.
        row(connections, 1).findViewById(R.id.track_item_avatar).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(fav[1], profile.getStringExtra("uid"));
        // VIP is set on the held profile before the chat tap, and the chat intent then carries the
        // favourite as a serialized Friend.
        UserInfoHolder.getInstance().getProfile().setVipStatus(1);
        row(connections, 1).findViewById(R.id.track_item_chat).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fav[1], ((Friend) chat.getSerializableExtra("user")).getId());

        ((TabLayout) links.getView().findViewById(R.id.links_toolbar_tabs)).getTabAt(1).select();
        MeKit.later(100);
        SubLinkFragment history = (SubLinkFragment) links.getChildFragmentManager().getFragments().get(1);
        // History badges: none on my own likes, 2 on likes of me (liker and match), 1 on matches.
        assertEquals(Arrays.asList("", "2", "1"), badges(history));
        // match leads the first two lists because it was liked after liked, and liked me after
        // liker.
        lists = new String[][] {{match[2], liked[2]}, {match[2], liker[2]}, {match[2]}};
        visit(history, lists);
        // Once every tab has been visited, the server overview reports zero for each badge key.
        JSONObject badge = MeKit.overview(me[0]).getJSONObject("badge");
        for (String key : new String[] {"rose", "viewedme", "fav", "likeme", "match"}) {
            assertEquals(key, 0, badge.getInt(key));
        }
    }

    @Test
    public void recreatedScreenKeepsOnePageOfEachTabAndHidesTheUnselected() {
        Backend.logIn(MeKit.user("rec")[0], MeKit.PWD);
        // setup runs the full lifecycle, so recreate below restores from saved state.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        MeKit.tab(controller.get(), 3);
        ((TabLayout) controller.get().findViewById(R.id.links_toolbar_tabs)).getTabAt(1).select();
        // Links sub-tab 1 is selected before recreate, so the saved state carries that selection.
        MeKit.later(100);
        controller.recreate();
        MeKit.later(100);
        List<String> pages = new ArrayList<>();
        // Only LinksFragment instances contribute pages, since other fragments yield an empty
        // list; each page is recorded by class name, its child fragment count and whether it is
        // hidden.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            for (Fragment page : fragment instanceof LinksFragment ? fragment.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
                pages.add(page.getClass().getSimpleName() + " " + page.getChildFragmentManager().getFragments().size()
                        + (page.isHidden() ? " hidden" : ""));
            }
        }
        // Exactly two entries with one child each means recreate restored the pages without adding
        // a second copy of either.
        assertEquals(Arrays.asList("ConnectionsFragment 1", "HistoryFragment 1 hidden"), pages);
    }

    @Test
    public void blockListPagesOnAfterAnUnblock() {
        String[] me = MeKit.user("blk"), oldest = MeKit.user("bad");
        String mine = MeKit.token(me[0]);
        // oldest is blocked first, then 21 more, 22 in all, so newest first puts oldest past the
        // first page of 20.
        MeKit.api("user/block_user", "token", mine, "block_user_id", oldest[1]);
        for (int i = 0; i < 21; i++) {
            MeKit.api("user/block_user", "token", mine, "block_user_id", MeKit.user("bad")[1]);
        }
        Backend.logIn(me[0], MeKit.PWD);
        Activity blocks = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        RecyclerView list = blocks.findViewById(R.id.track_list_view);
        // Each poll calls MeKit.later(50) before checking, so the lambda keeps the app running
        // until row 0 has its unblock button.
        Backend.waitFor("the first page", () -> {
            MeKit.later(50);
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.track_item_unblock) != null;
        });
        list.getChildAt(0).findViewById(R.id.track_item_unblock).performClick();
        // Unblocking the newest row leaves 19 shown and 21 blocked on the server.
        Backend.waitFor("the unblocked row gone", () -> list.getAdapter().getItemCount() == 19);
        MeKit.later(1000);
        list.scrollBy(0, 100000);
        // Page 2 brings one row, 19 plus 1 is 20, and the second scroll brings that row to the
        // bottom.
        Backend.waitFor("the next page", () -> list.getAdapter().getItemCount() == 20);
        MeKit.later(300);
        list.scrollBy(0, 100000);
        // Newest first: after the unblock of the newest, the oldest is the one row of page 2.
        View bottom = list.getChildAt(list.getChildCount() - 1);
        assertEquals(oldest[2], ((TextView) bottom.findViewById(R.id.track_item_nick)).getText().toString());
    }

    /** Shows each tab in turn: its list starts with the people named, and its count goes once seen. */
    private static void visit(SubLinkFragment tabs, String[][] lists) {
        for (int i = 0; i < lists.length; i++) {
            // i changes each pass, so tab is the effectively final copy the lambda below captures.
            int tab = i;
            tabs.titleTabs.getTabAt(tab).select();
            assertEquals(Arrays.asList(lists[tab]), names(tabs).subList(0, lists[tab].length));
            // The badge is polled with waitFor rather than read once, so a clear that lands after
            // the list shows still passes.
            Backend.waitFor("the badge reset", () -> badges(tabs).get(tab).isEmpty());
        }
    }

    /** The count shown on each tab title, "" where none shows. */
    private static List<String> badges(SubLinkFragment tabs) {
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < tabs.titleTabs.getTabCount(); i++) {
            // A tab counts only while its indicator is VISIBLE, so a hidden indicator still
            // holding text reads as "".
            TextView count = tabs.titleTabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title_indicator);
            counts.add(count.getVisibility() == View.VISIBLE ? count.getText().toString() : "");
        }
        return counts;
    }

    /** The nicknames of the selected list, once loaded and its badge reset has run. */
    private static List<String> names(SubLinkFragment tabs) {
        // After MeKit.later(700), the poll waits until row 0 carries a nickname view, so a first
        // child lacking that view does not count as loaded.
        MeKit.later(700);
        RecyclerView list = tabs.getCurrentFragment().getView().findViewById(R.id.track_list_view);
        Backend.waitFor("the list", () -> {
            MeKit.later(50);
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.track_item_nick) != null;
        });
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so the result covers the rows on screen, which is why
        // visit compares just a prefix.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.track_item_nick)).getText().toString());
        }
        return names;
    }

    /**
     * Selects the tab, lets MeKit.later(100) run, and returns the first laid-out child of the
     * current fragment's list, or null if none is laid out yet.
     */
    private static View row(SubLinkFragment tabs, int tab) {
        tabs.titleTabs.getTabAt(tab).select();
        MeKit.later(100);
        return ((RecyclerView) tabs.getCurrentFragment().getView().findViewById(R.id.track_list_view)).getChildAt(0);
    }
}
