/*
 * Shows four connection lists (roses, favorites, viewed me, fav'd me) as tabbed pages, each a
 * TrackListFragment kept in fragmentMap under the decimal string of its title's string resource
 * id. That same key is the tab tag, the source of the tab title and the key for the badge count in
 * UserInfoHolder. Showing a page clears its badge half a second later, and refreshSelectedTab
 * re-reads the selected tab's count and posts a BadgeChangeEvent. resetBadge, showLinkPage and
 * refreshSelectedTab read titleTabs, so they only take effect once the view has been created.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.BadgeChangeEvent;

import org.greenrobot.eventbus.EventBus;

public class ConnectionsFragment extends SubLinkFragment {

    /**
     * List-type codes passed to TrackListFragment.newInstance; their values do not follow the
     * order of the put calls below.
     */
    private static final int ROSE = 0;
    private static final int VIEWED_ME = 1;
    private static final int FAVD_ME = 2;
    private static final int FAVORITES = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connections, container, false);
        // Page container id, assigned before initTabs runs.
        subFragmentId = R.id.connections_content;
        initTabs(view);
        return view;
    }

    @Override
    protected void initTabAndFragments(View view) {
        // Keys are string resource ids, used for the tab titles and badge lookup
        fragmentMap.put(String.valueOf(R.string.rose_me), TrackListFragment.newInstance("connection/myrose_list", ROSE, true, R.string.no_rose_me, R.drawable.rose_black));
        fragmentMap.put(String.valueOf(R.string.favorites), TrackListFragment.newInstance("connection/myfav_list", FAVORITES, false, R.string.no_favorites, R.drawable.star_black));
        fragmentMap.put(String.valueOf(R.string.viewed_me), TrackListFragment.newInstance("connection/viewed_me_list", VIEWED_ME, true, R.string.no_viewed_me, R.drawable.eye_black));
        fragmentMap.put(String.valueOf(R.string.favd_me), TrackListFragment.newInstance("connection/followed_list", FAVD_ME, true, R.string.no_favd_me, R.drawable.star_black));
        titleTabs = view.findViewById(R.id.connections_tabs);
    }

    @Override
    protected View getTabTitleView(String id) {
        // id is a key from fragmentMap such as "2131755123"; a non-numeric key would throw
        // NumberFormatException here.
        int resId = Integer.valueOf(id);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tab_title_view, null);
        TextView textView = view.findViewById(R.id.tab_title_text);

        TextView indicatorTV = view.findViewById(R.id.tab_title_indicator);
        // Badge count is found by the same string resource id that names the tab.
        int value = UserInfoHolder.getInstance().getBadge().getValueFromStringId(resId);
        setIndicator(indicatorTV, value);

        textView.setText(getResources().getString(resId));
        return view;
    }

    /**
     * A count above zero is shown as text (5 gives "5"); zero or a negative count hides the view
     * with GONE, so it takes no space.
     */
    private void setIndicator(TextView textView, int value) {
        if(value > 0) {
            textView.setText(Integer.valueOf(value).toString());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetBadge() {
        try {
            // With no tab selected the position is -1, getTabAt returns null and the call throws;
            // the catch below logs it and leaves all badges as they were.
            Object tag = titleTabs.getTabAt(titleTabs.getSelectedTabPosition()).getTag();
            TrackListFragment fragment = (TrackListFragment) fragmentMap.get(tag);
            fragment.resetBadge();
        } catch(Exception ex) {
            Log.e("History", "Reset badge failed", ex);
        }
    }

    @Override
    public void showLinkPage(int index) {
        if(titleTabs != null) {
            titleTabs.selectTab(titleTabs.getTabAt(index));
        }
    }

    /**
     * Updates only the selected tab's indicator. The event is posted even when no tab or custom
     * view is found.
     */
    public void refreshSelectedTab() {
        TabLayout.Tab tab = titleTabs.getTabAt(titleTabs.getSelectedTabPosition());
        if(tab != null) {
            View view = tab.getCustomView();
            if(view != null) {
                TextView indicatorTV = view.findViewById(R.id.tab_title_indicator);
                String resIdStr = (String)tab.getTag();
                int resId = Integer.valueOf(resIdStr);
                int value = UserInfoHolder.getInstance().getBadge().getValueFromStringId(resId);
                setIndicator(indicatorTV, value);
            }
        }

        EventBus.getDefault().post(new BadgeChangeEvent());
    }

    @Override
    protected void setSelectedStyle(TabLayout.Tab tab) {
        View view = tab.getCustomView();
        TextView textView = view.findViewById(R.id.tab_title_text);
        textView.setTextColor(getResources().getColor(R.color.main_color));
    }

    @Override
    protected void setUnselectedStyle(TabLayout.Tab tab) {
        View view = tab.getCustomView();
        TextView textView = view.findViewById(R.id.tab_title_text);
        textView.setTextColor(getResources().getColor(R.color.gray_999999));
    }

    @Override
    protected void showSelectedFragment(String id) {
        super.showSelectedFragment(id);
        // The lambda captures id, so after 500 ms it clears the badge of the page that was shown,
        // even if another tab has been chosen since.
        titleTabs.postDelayed(() -> {
            TrackListFragment fragment = (TrackListFragment) fragmentMap.get(id);
            fragment.resetBadge();
        }, 500);
    }

    @Override
    protected int getTabMode() {
        // MODE_AUTO lets TabLayout choose between fixed and scrollable tabs.
        return TabLayout.MODE_AUTO;
    }
}
