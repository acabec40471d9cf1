/*
 * Hosts two pages, spark and search, in one frame and switches between them by showing and hiding
 * child fragments instead of replacing them, so each page keeps its state. Tab selection drives
 * showFragment and hideFragment. These look up the page in fragmentMap, add it under its tag the
 * first time, and after that only show or hide it. selectedFragment records the page last shown.
 * It decides which preference type the filter button sends to PreferenceActivity, together with
 * selectedFilterType, which the search child reports through setFilterType. It is also the only
 * child that onActivityResult passes results to.
 */
package com.evrinix.trandr.presentation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.presentation.activity.PreferenceActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.tool.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Quick match page fragment
 */

public class QuickMatchFragment extends ToolbarFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Each tag serves as the fragmentMap key, the TabLayout.Tab tag and the child fragment manager
     * tag, which is how findFragmentByTag in onCreateView finds pages added earlier.
     */
    private static final String SPARK = "spark";
    private static final String SEARCH = "search";

    private View topVipView;
    private TabLayout toolbarTabs;
    /**
     * Set by showFragment on each tab selection; null until the first selection happens inside
     * initToolbar.
     */
    private Fragment selectedFragment;
    /**
     * Null until QuickMatchSearchFragment calls setFilterType; holds one of its three preference
     * type strings.
     */
    private String selectedFilterType;

    private Map<String, Fragment> fragmentMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_match_main, container, false);

        // The map must be filled before initToolbar, because adding the first tab as selected
        // calls onTabSelected at once, and showFragment reads this map. Tab fragments the child
        // manager still holds (after rotation or a return from the back stack) are used again.
        Fragment spark = getChildFragmentManager().findFragmentByTag(SPARK);
        Fragment search = getChildFragmentManager().findFragmentByTag(SEARCH);
        fragmentMap.put(SPARK, spark != null ? spark : new QuickMatchSparkFragment());
        fragmentMap.put(SEARCH, search != null ? search : new QuickMatchSearchFragment());

        initToolbar(view);
        // Spark starts selected, so a search tab kept from before is hidden.
        hideFragment(SEARCH);
        return view;
    }

    private void initToolbar(View parent) {
        topVipView = parent.findViewById(R.id.quick_match_top_vip_icon);
        setVipNavigation();
        // getActivity() is cast to BaseActivity here and in the filter listener, so the host
        // activity must extend it.
        topVipView.setOnClickListener(v -> VipUpgradeDialog.create((BaseActivity)getActivity()).show());

        parent.findViewById(R.id.quick_match_filter_icon)
                .setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), PreferenceActivity.class);
                    // Tells PreferenceActivity which preference set to edit: "search_preference"
                    // for the spark tab; for the search tab the one its child set through
                    // setFilterType. QuickMatchSparkFragment checks for REQ_PREFERENCE before
                    // searching again.
                    intent.putExtra("type", selectedFragment == fragmentMap.get(SPARK) ? "search_preference" : selectedFilterType);
                    ((BaseActivity)getActivity()).startNextActivityForResult(intent, Constants.REQ_PREFERENCE, 2);
                });

        toolbarTabs = parent.findViewById(R.id.quick_match_toolbar_tabs);
        toolbarTabs.setTabMode(TabLayout.MODE_FIXED);
        // The listener must be set before addTab; otherwise the first selection would never reach
        // showFragment and no page would be added.
        toolbarTabs.setOnTabSelectedListener(this);

        addTab(getResources().getString(R.string.spark), SPARK, true);
        addTab(getResources().getString(R.string.search), SEARCH, false);
    }

    /**
     * The tag stored here is what onTabSelected and onTabUnselected cast back to String to find
     * the page in fragmentMap.
     */
    private void addTab(String name, String tag, boolean selected) {
        TabLayout.Tab tab = toolbarTabs.newTab();
        tab.setCustomView(getTabTitleView(name));
        tab.setTag(tag);
        toolbarTabs.addTab(tab, selected);
    }

    private View getTabTitleView(String title) {
        // Inflated with a null root, so the custom view carries no layout params from a parent.
        View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_tab_item, null);
        TextView tabTitle = titleView.findViewById(R.id.toolbar_tab_item_title);
        tabTitle.setText(title);
        return titleView;
    }

    @Override
    public void setVipNavigation() {
        // The null check lets this run before initToolbar has found the icon; a VIP profile hides
        // it, any other profile shows it.
        if (topVipView != null) {
            topVipView.setVisibility(UserInfoHolder.getInstance().getProfile().isVip() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View titleView = tab.getCustomView();
        TextView tabTitle = titleView.findViewById(R.id.toolbar_tab_item_title);
        tabTitle.setTextColor(getResources().getColor(R.color.white));
        titleView.findViewById(R.id.toolbar_tab_item_indicator).setVisibility(View.VISIBLE);

        // When switching tabs, TabLayout reports the old tab as unselected before the new one is
        // selected, so the hide transaction is committed before the show transaction.
        showFragment((String)tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View titleView = tab.getCustomView();
        TextView tabTitle = titleView.findViewById(R.id.toolbar_tab_item_title);
        tabTitle.setTextColor(getResources().getColor(R.color.title_unsel));
        titleView.findViewById(R.id.toolbar_tab_item_indicator).setVisibility(View.GONE);

        hideFragment((String)tab.getTag());
    }

    /**
     * Called from QuickMatchSearchFragment.setSelectedStyle whenever one of its filter tabs
     * becomes selected.
     */
    public void setFilterType(String filterType) {
        this.selectedFilterType = filterType;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the shown page gets the result; for example, a REQ_PREFERENCE result that arrives
        // while spark is shown restarts spark's search.
        if (null != selectedFragment) {
            selectedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showFragment(String tag) {
        selectedFragment = fragmentMap.get(tag);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // On first use, the page is added under its tag; later it is only shown. After rotation, a
        // page found by tag is already in the manager, so it is shown rather than added twice.
        if (manager.getFragments().contains(selectedFragment)) {
            transaction.show(selectedFragment);
        } else {
            transaction.add(R.id.quick_match_main_frame, selectedFragment, tag);
        }
        transaction.commit();
    }

    private void hideFragment(String tag) {
        Fragment fragment = fragmentMap.get(tag);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A page never added yet, such as search before its tab is first picked, is skipped, and
        // an empty transaction is committed.
        if (manager.getFragments().contains(fragment)) {
            transaction.hide(fragment);
        }
        transaction.commit();
    }
}
