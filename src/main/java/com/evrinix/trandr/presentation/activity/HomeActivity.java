/*
 * Main screen with five tab pages: browse, moments, chat, links and profile. Their fixed order is
 * shared by tabIcons, tabSelectIcons, titleList, fragmentList and the hard-coded positions 2, 3
 * and 4. initTab builds the fragments and tabs. Selecting a tab shows its fragment and unselecting
 * hides the old one, each in its own transaction. EventBus events refresh the indicator views on
 * the chat, links and profile tabs. onNewIntent switches tab from an "init_page" extra. Location
 * updates are registered only while the screen is resumed, and a second back press within five
 * seconds exits the app.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.BadgeChangeEvent;
import com.evrinix.trandr.event.NewMessageEvent;
import com.evrinix.trandr.event.ShowLinkPageEvent;
import com.evrinix.trandr.event.UnreadChangeEvent;
import com.evrinix.trandr.event.VipStatusChangeEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.fragment.ContactListFragment;
import com.evrinix.trandr.presentation.fragment.LinksFragment;
import com.evrinix.trandr.presentation.fragment.MomentFragment;
import com.evrinix.trandr.presentation.fragment.ProfileFragment;
import com.evrinix.trandr.presentation.fragment.QuickMatchFragment;
import com.evrinix.trandr.presentation.fragment.ToolbarFragment;
import com.evrinix.trandr.presentation.widget.dialog.GenderSelectDialog;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ToastUtil;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, OnActivityResultCallback {

	private static final String TAG = "HomeActivity";

	/**
	 * Set by the first back press and cleared five seconds later; a press while it is set exits.
	 */
	private boolean backPressed = false;
	private FrameLayout contentView;
	private TabLayout tabLayout;
	/**
	 * Both lists are indexed by tab position, in the same order as the two icon arrays.
	 */
	private LinkedList<String> titleList = new LinkedList<>();
	private LinkedList<ToolbarFragment> fragmentList = new LinkedList<>();

	private int[] tabIcons = new int[]{R.drawable.love_search_unselected
            ,R.drawable.moment_icon_unselected
            ,R.drawable.message_unselected
            ,R.drawable.link_round_unselected
            ,R.drawable.profile_unselected};
	private int[] tabSelectIcons = new int[]{R.drawable.love_search_selected
            ,R.drawable.moment_icon_selected
            ,R.drawable.message_selected
            ,R.drawable.link_round_selected
            ,R.drawable.profile_selected};

    /**
     * ************************
     * Override method Begin
     * ************************
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The check avoids a second registration, which EventBus rejects with an exception.
		if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
		}
		// initView must run before initTab: addTab needs tabLayout, and the listener must already
		// be set so that selecting the first tab shows its fragment.
		initView();
        //Make quick match the initial page
        initTab(0);
        // A sexuality value of zero or less sends the user to gender selection first. The version
        // check runs only otherwise, and only when EvriNix reports it has not been done yet.
        if (UserInfoHolder.getInstance().getProfile().getSexuality() <= 0) {
            showGenderSelectDialog();
	    } else if (!EvriNix.isNewVersionChecked()) {
            CommonUtil.checkIfNewVersionAvailable(this);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        // Paired with the unregister call in onPause, so location updates run only while this
        // screen is in the foreground.
        EvriNix.getLocationManager().registerLocationUpdate();
	}

	@Override
	public void onPause() {
		super.onPause();
        EvriNix.getLocationManager().unregisterLocationUpdate();
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that started
		// the activity.
		setIntent(intent);

		final String pageTag = intent.getStringExtra("init_page");
		Log.i(TAG, "turn to page: " + pageTag);
		// tabLayout is null only before initView has run. A missing extra or an unknown tag leaves
		// the current tab unchanged.
		if (tabLayout == null || pageTag == null) return;
		switch (pageTag) {
			case "message":
				showPage(2);
				break;
			case "moment":
			case "at":
				showPage(1);
				break;
			case "rose":
			case "fav":
			case "like":
			case "match":
				showPage(3);
				// showPage's fragment swap is committed as a transaction that runs later, so the
				// event waits 200 ms before telling the links page which sub-page to open.
				tabLayout.postDelayed(() -> EventBus.getDefault().post(new ShowLinkPageEvent(pageTag)), 200L);
				break;
			case "album_request":
				showPage(4);
				break;
		}
	}

	private void showPage(int pos) {
		// Selecting a different tab fires onTabUnselected and then onTabSelected, which swap the
		// fragments. Selecting the current tab only reaches onTabReselected, which does nothing.
		tabLayout.selectTab(tabLayout.getTabAt(pos));
	}

	private void initView() {
		contentView = findViewById(R.id.home_content);
		tabLayout = findViewById(R.id.home_foot_tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setOnTabSelectedListener(this);
	}

    @Override
	public void onTabSelected(TabLayout.Tab tab) {
		View view = tab.getCustomView();
		ImageView imageView = view.findViewById(R.id.home_foot_tab_icon);
		// The tab position indexes both icon arrays, so their order must match fragmentList.
		imageView.setImageResource(tabSelectIcons[tab.getPosition()]);
		TextView textView = view.findViewById(R.id.home_foot_tab_name);
		textView.setTextColor(getResources().getColor(R.color.main_color));
		showSelectedFragment(tab.getPosition());
	}

    @Override
	public void onTabUnselected(TabLayout.Tab tab) {
		View view = tab.getCustomView();
		ImageView imageView = view.findViewById(R.id.home_foot_tab_icon);
		imageView.setImageResource(tabIcons[tab.getPosition()]);
		TextView textView = view.findViewById(R.id.home_foot_tab_name);
		textView.setTextColor(getResources().getColor(R.color.gray_bfbfbf));
		hideFragment(tab.getPosition());
	}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

	@Override
	public void onBackPressed() {
		if (!backPressed) {
			ToastUtil.showLong(R.string.press_back_to_exit);
			backPressed = true;
			// The handler is created on the main thread, so the reset runs there, five seconds
			// after the first press.
			new Handler().postDelayed(() -> backPressed = false, 5000);
		} else {
			EvriNix.getInstance().exit();
		}
	}

    /**
     * ************************
     * Override method End
     * ************************
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onBadgeChange(BadgeChangeEvent event) {
		// Badge counts are read fresh from UserInfoHolder; the event itself carries nothing this
		// method uses.
		updateBadgeIndicator();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onVipStatusChange(VipStatusChangeEvent event) {
		updateUIVipStatus();
	}

	/**
	 * Priority 3 is above EventBus's default of 0, so among main-thread subscribers this one gets
	 * NewMessageEvent first.
	 */
	@Subscribe(priority = 3, threadMode = ThreadMode.MAIN)
	public void onNewMessage(NewMessageEvent event) {
		updateChatIndicator();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnreadChange(UnreadChangeEvent event) {
		updateChatIndicator();
	}

	/**
	 * inject tabs into Home Activity
	 */
	private void initTab(int position) {
		// The order here fixes each page's position; tags, icons and indicator positions all
		// depend on it.
		fragmentList.add(new QuickMatchFragment());
        fragmentList.add(new MomentFragment());
        fragmentList.add(new ContactListFragment());
		fragmentList.add(new LinksFragment());
		fragmentList.add(new ProfileFragment());
        titleList.add(getResources().getString(R.string.browse));
        titleList.add(getResources().getString(R.string.moments));
		titleList.add(getResources().getString(R.string.chat));
		titleList.add(getResources().getString(R.string.links));
		titleList.add(getResources().getString(R.string.me));
		// A recreated screen takes back the tab fragments the manager kept under their positions.
		for (int i = 0; i < fragmentList.size(); i ++) {
			// The tag is the position as a string, the same tag showSelectedFragment uses when it
			// adds a fragment.
			Fragment kept = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
			if (kept != null)
				fragmentList.set(i, (ToolbarFragment) kept);
		}
		for (int i = 0; i < fragmentList.size(); i ++)
			addTab(i, i == position);
	}

	private void addTab(int pos, boolean isSelected) {
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setCustomView(getTabView(pos));
		tab.setTag(pos);
		tabLayout.addTab(tab, isSelected);
		// A kept fragment of a tab not selected may still be shown from before.
		if (!isSelected)
			hideFragment(pos);
	}

    private View getTabView(int position) {
        // The view is inflated without a parent; TabLayout hosts it once the tab is added.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_home_foot_tab_item, null);
        ImageView imageView = view.findViewById(R.id.home_foot_tab_icon);
        imageView.setImageResource(tabIcons[position]);
        TextView textView = view.findViewById(R.id.home_foot_tab_name);
        textView.setText(titleList.get(position));
        return view;
    }

    protected void showSelectedFragment(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentList.get(position);
		// A fragment is added under its position tag only on its first selection; later selections
		// just show it. Only on those later shows does the profile page reload its data and the
		// links page reset its badge, 500 ms later.
		if (!fragmentManager.getFragments().contains(fragment)) {
			transaction.add(R.id.home_content, fragment, String.valueOf(position));
		} else {
			transaction.show(fragment);
			if (fragment instanceof ProfileFragment) {
				((ProfileFragment)fragment).initProfile();
			} else if (fragment instanceof LinksFragment) {
				//reset badge
				tabLayout.postDelayed(((LinksFragment) fragment)::resetBadge, 500);
			}
		}
		// commitAllowingStateLoss lets the swap go through even after the state is saved. The cost
		// is that the change is lost if the activity is later restored from that state.
		transaction.commitAllowingStateLoss();
	}

	protected void hideFragment(int position) {
		Fragment fragment = fragmentList.get(position);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A fragment that was never added has nothing to hide; the empty transaction is still
		// committed.
		if (fragmentManager.getFragments().contains(fragment)) {
            transaction.hide(fragment);
		}
		transaction.commitAllowingStateLoss();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the fragment of the current tab, whichever fragment started the
        // request.
        fragmentList.get(tabLayout.getSelectedTabPosition()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // This second callback form is passed on only when the active fragment implements
        // OnActivityResultCallback too.
        Fragment activeFragment = getActiveFragment();
        if (activeFragment instanceof OnActivityResultCallback) {
            ((OnActivityResultCallback) activeFragment).onActivityResult(requestCode, data);
        }
    }

	public Fragment getActiveFragment() {
		return fragmentList.get(tabLayout.getSelectedTabPosition());
	}

	/**
     * ************************
     * private method and class Begin
     * ************************
     */
    private void updateChatIndicator() {
		int unreadMessages = AppChatManager.getInstance().getTotalUnreadMessageNumber();
		Log.i("Home", "Update chat indicator: " + unreadMessages);
		//update read message indicator
		View chatView = tabLayout.getTabAt(2).getCustomView();
		chatView.findViewById(R.id.home_foot_tab_icon_indicator).setVisibility((unreadMessages > 0) ? View.VISIBLE : View.GONE);
	}

	private void updateBadgeIndicator() {
		//show badge indicator
		int badge = UserInfoHolder.getInstance().getBadge().getNewBadgeCount();
		// Position 3 is the links tab, shown when there is at least one new badge.
		View linksView = tabLayout.getTabAt(3).getCustomView();
		linksView.findViewById(R.id.home_foot_tab_icon_indicator).setVisibility((badge > 0) ? View.VISIBLE : View.GONE);
		//show badge in profile tab
		int newRequest = UserInfoHolder.getInstance().getBadge().getPhotoRequestCount();
		int notification = UserInfoHolder.getInstance().getBadge().getNotificationCount();
		View profileView = tabLayout.getTabAt(4).getCustomView();
		// Position 4 is the profile tab; photo requests and notifications are summed, so either
		// one alone turns the indicator on.
		profileView.findViewById(R.id.home_foot_tab_icon_indicator).setVisibility((newRequest + notification > 0) ? View.VISIBLE : View.GONE);

		//refresh navigation in profile fragment
		for(ToolbarFragment fragment : fragmentList) {
			if(fragment instanceof ProfileFragment) {
				// Only an added profile fragment is refreshed; one not yet added by
				// showSelectedFragment is skipped.
				if(fragment.isAdded()) {
					fragment.setVipNavigation();
				}
			}
		}
	}

	private void updateUIVipStatus() {
		// Unlike updateBadgeIndicator, this calls setVipNavigation on every fragment, whether or
		// not it has been added.
		for(ToolbarFragment fragment : fragmentList) {
			fragment.setVipNavigation();
		}
	}

    private void showGenderSelectDialog() {
        GenderSelectDialog.create(this).show();
    }

    /**
     * ************************
     * private method and class End
     * ************************
     */
}
