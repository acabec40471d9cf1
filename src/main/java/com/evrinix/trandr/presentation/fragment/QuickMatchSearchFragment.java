/*
 * Search tab page with three filter sub-tabs (last login, newbies, nearby), each a
 * QuickSearchFilterFragment built with its filter code and managed by the TabLayoutFragment base.
 * The base class calls initTabAndFragments, getTabTitleView and the style hooks. When a sub-tab
 * becomes selected, setSelectedStyle also reports the matching preference type to the parent
 * QuickMatchFragment, so its filter button opens the matching preferences. Activity results are
 * passed on to the current filter page.
 */
package com.evrinix.trandr.presentation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.evrinix.trandr.R;

/**
 * Quick match search fragment
 */

public class QuickMatchSearchFragment extends TabLayoutFragment {

    /**
     * Codes passed to QuickSearchFilterFragment.newInstance, one for each sub-tab.
     */
    private static final int LAST_LOGIN_FILTER = 0;
    private static final int NEWBIES_FILTER = 1;
    private static final int NEARBY_FILTER = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_search, container, false);

        // subFragmentId and fragmentMap are fields of TabLayoutFragment; both are set here or in
        // initTabAndFragments before the base builds the tabs.
        subFragmentId = R.id.quick_search_content;
        initTabs(view);

        return view;
    }

    @Override
    protected void initTabAndFragments(View view) {
        // The keys are the localized tab titles; getFilterType receives a tab tag and compares it
        // with these same string resources, so both must stay equal.
        fragmentMap.put(getResources().getString(R.string.last_login), QuickSearchFilterFragment.newInstance(LAST_LOGIN_FILTER));
        fragmentMap.put(getResources().getString(R.string.newbies), QuickSearchFilterFragment.newInstance(NEWBIES_FILTER));
        fragmentMap.put(getResources().getString(R.string.nearby), QuickSearchFilterFragment.newInstance(NEARBY_FILTER));

        titleTabs = view.findViewById(R.id.quick_search_tabs);
    }

    @Override
    protected View getTabTitleView(String name) {
        // Titles are plain TextViews, so setSelectedStyle and setUnselectedStyle can cast
        // getCustomView() straight to TextView.
        TextView title = new TextView(getActivity());
        title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        title.setTextColor(getResources().getColor(R.color.gray_999999));
        title.setTextSize(13);
        title.setGravity(Gravity.CENTER);
        title.setText(name);

        return title;
    }

    @Override
    protected void setSelectedStyle(TabLayout.Tab tab) {
        TextView titleView = (TextView) tab.getCustomView();
        titleView.setTextColor(getActivity().getResources().getColor(R.color.main_color));

        Fragment parent = getParentFragment();
        // The choice is reported only when the page is hosted by QuickMatchFragment; anywhere
        // else, no filter type is published.
        if (parent != null && parent instanceof QuickMatchFragment) {
            String key = (String) tab.getTag();
            ((QuickMatchFragment) parent).setFilterType(getFilterType(key));
        }
    }

    @Override
    protected void setUnselectedStyle(TabLayout.Tab tab) {
        TextView titleView = (TextView) tab.getCustomView();
        titleView.setTextColor(getActivity().getResources().getColor(R.color.gray_999999));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getCurrentFragment comes from the base class; the null check covers the case where no
        // filter page is current.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps a tab title to a preference type. For example, the nearby title gives
     * "nearby_preference"; the last login title, and any title matching neither newbies nor
     * nearby, gives "last_login_preference".
     */
    private String getFilterType(String tabName) {
        String filterType = "last_login_preference";
        if (getResources().getString(R.string.newbies).equals(tabName)) {
            filterType = "newbie_preference";
        } else if (getResources().getString(R.string.nearby).equals(tabName)) {
            filterType = "nearby_preference";
        }

        return filterType;
    }
}
