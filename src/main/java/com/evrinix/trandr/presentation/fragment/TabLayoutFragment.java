/*
 * Shows one child page at a time under a TabLayout, with pages keyed by title in fragmentMap,
 * whose insertion order sets the tab order. A subclass fills titleTabs, subFragmentId and
 * fragmentMap in initTabAndFragments, and initTabs then builds one tab per title with the first
 * one selected. Each tab's tag is its title, which is also the page's tag in the child fragment
 * manager. Selecting a tab adds or shows that page in the subFragmentId container, and unselecting
 * it hides the page.
 */
package com.evrinix.trandr.presentation.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class TabLayoutFragment extends Fragment
        implements TabLayout.OnTabSelectedListener {

    TabLayout titleTabs;
    int subFragmentId;
    Map<String, Fragment> fragmentMap = new LinkedHashMap<>();

    protected void initTabAndFragments(View rootView) {
    }

    /**
     * titleTabs must be non-null once initTabAndFragments returns, because it is used straight
     * after.
     */
    void initTabs(View rootView) {
        initTabAndFragments(rootView);
        // A recreated view takes back the pages the child manager kept under their titles.
        for (Map.Entry<String, Fragment> entry : fragmentMap.entrySet()) {
            Fragment kept = getChildFragmentManager().findFragmentByTag(entry.getKey());
            if (kept != null) {
                entry.setValue(kept);
            }
        }
        titleTabs.setTabMode(getTabMode());
        // The listener is set before any tab is added, so adding the first tab as selected reaches
        // onTabSelected and shows its page.
        titleTabs.setOnTabSelectedListener(this);

        // Only the first title is added as selected: for titles A, B and C, A is shown while any
        // kept pages of B and C are hidden.
        int index = 1;
        for (String title : fragmentMap.keySet()) {
            addTab(title, index++ == 1);
        }
    }

    protected int getTabMode() {
        return TabLayout.MODE_FIXED;
    }

    private void addTab(String text, boolean selected) {
        TabLayout.Tab tab = titleTabs.newTab();
        View titleView = getTabTitleView(text);
        tab.setCustomView(titleView);
        tab.setTag(text);

        titleTabs.addTab(tab, selected);
        // A kept page of a tab not selected may still be shown from before.
        if (!selected) {
            hideFragment(text);
        }
    }

    protected View getTabTitleView(String text) {
        return new TextView(getContext());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setSelectedStyle(tab);
        String title = (String) tab.getTag();
        showSelectedFragment(title);
    }

    protected void setSelectedStyle(TabLayout.Tab tab) {
    }

    protected void setUnselectedStyle(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setUnselectedStyle(tab);
        String title = (String) tab.getTag();
        hideFragment(title);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * A page not yet in the child manager is added with its title as tag, which is what lets
     * initTabs find it again after recreation; a page already there is just shown.
     */
    protected void showSelectedFragment(String selectedTitle) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fragmentMap.get(selectedTitle);
        if (!fm.getFragments().contains(fragment)) {
            ft.add(subFragmentId, fragment, selectedTitle);
        } else {
            ft.show(fragment);
        }

        ft.commit();
    }

    private void hideFragment(String unselectedTitle) {
        Fragment fragment = fragmentMap.get(unselectedTitle);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getFragments().contains(fragment)) {
            ft.hide(fragment);
        }

        ft.commit();
    }

    /**
     * With no tab selected the position is -1, so getTabAt returns null and this method returns
     * null.
     */
    Fragment getCurrentFragment() {
        int currentTitleIndex = titleTabs.getSelectedTabPosition();
        TabLayout.Tab currentTab = titleTabs.getTabAt(currentTitleIndex);

        return currentTab != null ? fragmentMap.get(currentTab.getTag()) : null;
    }
}
