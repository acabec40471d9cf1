/*
 * Hosts two toolbar tabs, Connections and History, each backed by a SubLinkFragment in the child
 * fragment manager. A page is added the first time its tab is selected and is shown or hidden
 * after that. The keys CONNECTIONS and HISTORY serve as map keys, tab tags and child fragment
 * tags, so a recreated view gets its kept pages back. A ShowLinkPageEvent selects a top tab and
 * then a sub-tab inside that page. onResume clears the badge of the selected page, and the
 * fragment listens to EventBus from onCreateView until onDestroyView.
 */
package com.evrinix.trandr.presentation.fragment;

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
import com.evrinix.trandr.event.ShowLinkPageEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LinksFragment extends ToolbarFragment implements TabLayout.OnTabSelectedListener {
    /**
     * Holds one page per key; filled in onCreateView before the tabs are built, because selecting
     * the first tab already reads it.
     */
    private Map<String, SubLinkFragment> fragmentMap = new HashMap<>();
    private TabLayout toolbarTabs;
    private static final String CONNECTIONS = "connections";
    private static final String HISTORY = "history";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_links, container, false);
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A recreated view takes back the pages the child manager kept under their tags.
        SubLinkFragment connections = (SubLinkFragment) getChildFragmentManager().findFragmentByTag(CONNECTIONS);
        SubLinkFragment history = (SubLinkFragment) getChildFragmentManager().findFragmentByTag(HISTORY);
        fragmentMap.put(CONNECTIONS, connections != null ? connections : new ConnectionsFragment());
        fragmentMap.put(HISTORY, history != null ? history : new HistoryFragment());

        initToolbar(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resetBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkPageShow(ShowLinkPageEvent event) {
        // Events that arrive before the toolbar is built are dropped.
        if(toolbarTabs == null) {return;}

        // Each type maps to a top tab, a page key and a sub-tab index: "match" opens History at
        // index 2 and "fav" opens Connections at index 3. Any other type is ignored.
        switch(event.type) {
            case "match":
                showPage(1, HISTORY, 2);
                break;
            case "like":
                showPage(1, HISTORY, 1);
                break;
            case "rose":
                showPage(0, CONNECTIONS, 0);
                break;
            case "fav":
                showPage(0, CONNECTIONS, 3);
                break;
        }
    }

    private void showPage(int tabIndex, String fragmentKey, int linkIndex ) {
        toolbarTabs.selectTab(toolbarTabs.getTabAt(tabIndex));
        // The 300 ms delay gives the page, whose transaction commits asynchronously, time to build
        // its tabs; before that, its showLinkPage does nothing.
        toolbarTabs.postDelayed(() -> {
            SubLinkFragment fragment = fragmentMap.get(fragmentKey);
            fragment.showLinkPage(linkIndex);
        }, 300);
    }

    public void resetBadge() {
        // Relies on a selected tab, which initToolbar provides by adding Connections as selected.
        Object tag = toolbarTabs.getTabAt(toolbarTabs.getSelectedTabPosition()).getTag();
        SubLinkFragment fragment = fragmentMap.get(tag);
        if(fragment != null) {
            fragment.resetBadge();
        }
    }

    private void initToolbar(View view) {
        mToolbar = view.findViewById(R.id.main_toolbar);
        setMenu(true);

        toolbarTabs = view.findViewById(R.id.links_toolbar_tabs);
        toolbarTabs.setTabMode(TabLayout.MODE_FIXED);
        // The listener is set before the tabs are added, so adding the selected Connections tab
        // fires onTabSelected and adds its page.
        toolbarTabs.setOnTabSelectedListener(this);

        addTab(getResources().getString(R.string.connections), CONNECTIONS, true);
        addTab(getResources().getString(R.string.history), HISTORY, false);
    }

    private void addTab(String title, String tag, boolean select) {
        TabLayout.Tab tab = toolbarTabs.newTab();
        tab.setCustomView(getTabTitleView(title));
        tab.setTag(tag);
        toolbarTabs.addTab(tab, select);
        // A kept page of a tab not selected may still be shown from before.
        if(!select) {
            hideFragment(tag);
        }
    }

    private View getTabTitleView(String title) {
        // Inflated without a parent; the tab supplies its layout params.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_tab_item, null);
        TextView textView = view.findViewById(R.id.toolbar_tab_item_title);
        textView.setText(title);
        return view;
    }

    @Override
    protected void setBackNavigation() {
        setVipNavigation();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View view = tab.getCustomView();
        TextView textView = view.findViewById(R.id.toolbar_tab_item_title);
        textView.setTextColor(getResources().getColor(R.color.white));
        View indicator = view.findViewById(R.id.toolbar_tab_item_indicator);
        indicator.setVisibility(View.VISIBLE);

        showFragment((String)tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View view = tab.getCustomView();
        TextView textView = view.findViewById(R.id.toolbar_tab_item_title);
        textView.setTextColor(getResources().getColor(R.color.title_unsel));
        View indicator = view.findViewById(R.id.toolbar_tab_item_indicator);
        indicator.setVisibility(View.GONE);

        hideFragment((String)tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    private void showFragment(String tag) {
        Fragment fragment = fragmentMap.get(tag);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // getFragments lists only added fragments. The first selection adds the page under its
        // tag, so findFragmentByTag can recover it later; later selections only show it.
        if(fragmentManager.getFragments().contains(fragment)) {
            fragmentTransaction.show(fragment);
        } else {
            fragmentTransaction.add(R.id.fragment_links_main_frame, fragment, tag);
        }
        // commit is asynchronous; the change is applied later on the main thread.
        fragmentTransaction.commit();
    }

    private void hideFragment(String tag) {
        Fragment fragment = fragmentMap.get(tag);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A page that was never added has nothing to hide, and the empty transaction is still
        // committed.
        if(fragmentManager.getFragments().contains(fragment)) {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commit();
    }
}
