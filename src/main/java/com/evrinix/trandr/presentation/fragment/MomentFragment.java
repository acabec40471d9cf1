/*
 * Hosts two moment lists, the new feed and the verified feed, behind a fixed two-tab TabLayout in
 * the toolbar, and swaps them inside one child container. initTabs fills fragmentMap in tab order,
 * reusing lists the child FragmentManager still holds, then adds one tab per entry. Selecting a
 * tab styles its custom view and shows its list; unselecting restyles the tab and hides its list.
 * Each tab's tag, its map key and its child fragment tag are the same title string, which keeps a
 * tab tied to its list when the view is recreated.
 */
package com.evrinix.trandr.presentation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.evrinix.trandr.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态列表的主要类
 */
public class MomentFragment extends ToolbarFragment implements TabLayout.OnTabSelectedListener {

    private TabLayout mTablayout;
    /**
     * The list last passed to showSelectedFragment. It stays null until a tab has been selected,
     * and it is the only list that receives forwarded activity results.
     */
    private Fragment selectedFragment;

    /**
     * Keyed by tab title. Insertion order sets the tab order, and it makes the first entry, the
     * new list, the one selected at start.
     */
    private Map<String, Fragment> fragmentMap = new LinkedHashMap<String, Fragment>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_moment_tabs, container, false);

        initToolbar(parentView);

        initTabs(parentView);

        return parentView;
    }

    /**
     * Points the inherited toolbar fields at views in this layout, then turns the menu on.
     */
    private void initToolbar(View parentView) {
        this.toolbarTitleId = R.id.toolbar_title;
        this.mToolbar = parentView.findViewById(R.id.main_toolbar);
        this.setMenu(true);
    }

    @Override
    protected void setBackNavigation() {
        this.setVipNavigation();
    }

    /**
     * 设置toolbar上tab的内容
     */
    private void initTabs(View parentView) {

        // A recreated view takes back the lists the child manager kept, added under their titles.
        Fragment newList = getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.new_t));
        Fragment verifiedList = getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.verified));
        fragmentMap.put(getResources().getString(R.string.new_t), newList != null ? newList : MomentListFragment.newInstance(MomentListFragment.NEW_MOMENT_LIST));
        fragmentMap.put(getResources().getString(R.string.verified), verifiedList != null ? verifiedList : MomentListFragment.newInstance(MomentListFragment.VERIFY_MOMENT_LIST));

        mTablayout = parentView.findViewById(R.id.toolbar_tabs);
        mTablayout.setTabMode(TabLayout.MODE_FIXED);
        // The listener is set before any tab is added, so adding the first tab as selected already
        // runs onTabSelected and shows its list.
        mTablayout.setOnTabSelectedListener(this);

        // index starts at 1 and is compared before it is incremented, so only the first key is
        // added selected. The new list starts on and the verified list starts off.
        int index = 1;
        for (String key : fragmentMap.keySet()) {
            addTab(key, index++ == 1);
        }
    }

    private void addTab(String tabTitle, boolean selected) {
        TabLayout.Tab tab = mTablayout.newTab();
        tab.setCustomView(getTabTitleView(tabTitle));
        // The tag keeps the title so the tab listeners can find the matching list in fragmentMap.
        tab.setTag(tabTitle);
        mTablayout.addTab(tab, selected);
        // A kept list of a tab not selected may still be shown from before.
        if (!selected) {
            hideFragment(tabTitle);
        }
    }

    /**
     * 获取Tab名字的view
     */
    protected View getTabTitleView(String title) {
        View parentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_tab_item, null);

        TextView titleView = parentView.findViewById(R.id.toolbar_tab_item_title);
        titleView.setText(title);

        return parentView;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // This is the view built by getTabTitleView, which holds both the title and the indicator.
        View parentView = tab.getCustomView();

        TextView titleView = parentView.findViewById(R.id.toolbar_tab_item_title);
        titleView.setTextColor(getResources().getColor(R.color.white));

        View indicatorView = parentView.findViewById(R.id.toolbar_tab_item_indicator);
        indicatorView.setVisibility(View.VISIBLE);

        showSelectedFragment((String) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View parentView = tab.getCustomView();

        TextView titleView = parentView.findViewById(R.id.toolbar_tab_item_title);
        titleView.setTextColor(getResources().getColor(R.color.title_unsel));

        View indicatorView = parentView.findViewById(R.id.toolbar_tab_item_indicator);
        indicatorView.setVisibility(View.GONE);

        hideFragment((String) tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The lists are children of this fragment, so a result is passed on explicitly, and only
        // to the list that was shown last.
        if (selectedFragment != null) {
            selectedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The first time, the list is added with its title as tag, which is the tag initTabs later
     * looks up. After that, the list is already attached and is only shown.
     */
    protected void showSelectedFragment(String title) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        selectedFragment = fragmentMap.get(title);

        if (!manager.getFragments().contains(selectedFragment)) {
            trans.add(R.id.moment_frame, selectedFragment, title);
        } else {
            trans.show(selectedFragment);
        }

        trans.commit();
    }

    /**
     * The list is hidden only if the child manager holds it. A list that was never added has
     * nothing to hide, and the transaction then commits empty.
     */
    protected void hideFragment(String title) {
        Fragment fragment = fragmentMap.get(title);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        if (manager.getFragments().contains(fragment)) {
            trans.hide(fragment);
        }

        trans.commit();
    }
}
