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

public class HistoryFragment extends SubLinkFragment {
    /**
     * Type codes 1 to 3 are passed to TrackListFragment.newInstance to pick which history list is
     * loaded.
     */
    public static final int MATCH = 1;
    public static final int I_LIKED = 2;
    public static final int LIKED_ME = 3;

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
        fragmentMap.put(String.valueOf(R.string.ilike_me), TrackListFragment.newInstance("user/history", I_LIKED, false, R.string.no_i_liked, R.drawable.heart_black));
        fragmentMap.put(String.valueOf(R.string.like_me), TrackListFragment.newInstance("user/history", LIKED_ME, true, R.string.no_liked_me, R.drawable.heart_black));
        fragmentMap.put(String.valueOf(R.string.matches), TrackListFragment.newInstance("user/history", MATCH, false, R.string.no_matches, R.drawable.heart_black));
        titleTabs = view.findViewById(R.id.connections_tabs);
    }

    @Override
    protected View getTabTitleView(String id) {
        // Parses the map key back to the string resource id; a non-numeric key would throw
        // NumberFormatException.
        int resId = Integer.valueOf(id);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tab_title_view, null);
        TextView textView = view.findViewById(R.id.tab_title_text);

        TextView indicatorTV = view.findViewById(R.id.tab_title_indicator);
        int value = UserInfoHolder.getInstance().getBadge().getValueFromStringId(resId);
        setIndicator(indicatorTV, value);

        textView.setText(getResources().getString(resId));
        return view;
    }

    private void setIndicator(TextView textView, int value) {
        // Positive counts show as text (7 gives "7"); zero or less hides the indicator entirely.
        if(value > 0) {
            textView.setText(Integer.valueOf(value).toString());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the selected tab's indicator is refreshed, and the event is posted whether or not a tab
     * or custom view was found.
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
    public void showLinkPage(int index) {
        // A call that arrives before the view exists is ignored.
        if(titleTabs != null) {
            titleTabs.selectTab(titleTabs.getTabAt(index));
        }
    }

    @Override
    public void resetBadge() {
        try {
            // No selected tab makes getTabAt(-1) return null; the resulting exception is caught
            // and logged.
            Object tag = titleTabs.getTabAt(titleTabs.getSelectedTabPosition()).getTag();
            TrackListFragment fragment = (TrackListFragment) fragmentMap.get(tag);
            fragment.resetBadge();
        } catch(Exception ex) {
            Log.e("History", "Reset badge failed",ex);
        }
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
        // The captured id ties the delayed reset to the page shown now, even if the user switches
        // tabs within the 500 ms.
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
