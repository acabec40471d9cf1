/*
 * Shows one of three quick-search result lists, chosen by the int passed to newInstance, in a
 * two-column grid with pull-to-refresh and load-more. Each refresh or load-more gesture calls
 * loadData. For the nearby list it first checks location permission and a location fix, then it
 * sends a paged match/play request. The callback adds the parsed People to userList, which the
 * adapter reads, and showResult uses lastCount to notify the grid of only the new rows. curPage,
 * userList and lastCount are shared by these calls, and filterType and preferenceType must be set
 * before the first load runs.
 */
package com.evrinix.trandr.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.model.SearchPreference;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.PersonalInfoActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickSearchFilterFragment extends Fragment {

    private final static String TAG = "QuickSearchFilter";
    /**
     * Page size, sent as per_page with every request.
     */
    private static final int NUMBER_PER_PAGE = 20;
    private SmartRefreshLayout dataLayout;
    private RecyclerView dataGridView;
    private UserSearchAdapter mAdapter;
    /**
     * 1-based page number. It moves before each request is sent and steps back when a load-more
     * fails, is cancelled or comes back empty, so the next load-more asks for the same page again.
     */
    private int curPage = 1;
    /**
     * Backing list of the adapter. A refresh clears it only once new entries arrive, and a
     * load-more appends to it.
     */
    private List<People> userList = new ArrayList<>();
    /**
     * Sent as filter_type. Only "nearby" turns on the location checks and the coordinates in
     * loadData.
     */
    private String filterType;
    /**
     * Key passed to UserInfoHolder to pick the stored search preference whose fields are added to
     * each request.
     */
    private String preferenceType;
    private View noDataView;
    private TextView noLocationButton;
    private View noLocationTipView;
    /**
     * Size of userList after the last successful response, which lets showResult notify only the
     * rows added since then; for example, 20 before and 35 after gives rows 20 to 34 inserted.
     */
    private int lastCount = 0;

    /**
     * The type is 0, 1 or 2 for the last-login, newbies and nearby lists. onCreateView reads it
     * back from the arguments, so getArguments is non-null only for instances built here.
     */
    public static QuickSearchFilterFragment newInstance(int type) {
        QuickSearchFilterFragment fragment = new QuickSearchFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_load_more_grid_view, container, false);
        // Both types are resolved before initLoadMore schedules the first load, which reads them.
        int type = this.getArguments().getInt("type");
        filterType = getFilterType(type);
        preferenceType = getPreferenceType(type);
        initView(rootView);
        initNoDataView(rootView);
        initNoLocationView(rootView);
        initLoadMore();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQ_PREFERENCE is handled only on RESULT_OK, REQ_LOCATION on any result as the
        // settings screens return none, and both reload from page 1. REQ_LOCATION is the code
        // used when opening PersonalInfoActivity or the settings from the no-location tip.
        if (resultCode == Activity.RESULT_OK || requestCode == Constants.REQ_LOCATION) {
            switch (requestCode) {
                case Constants.REQ_PREFERENCE:
                    reset();
                    break;
                case Constants.REQ_LOCATION:
                    noLocationTipView.setVisibility(View.GONE);
                    reset();
                    break;
            }
        }
    }

    /**
     * Two grid columns, matching the width split in getViewWidth.
     */
    private void initView(View rootView) {
        dataLayout = rootView.findViewById(R.id.load_more_layout);
        dataGridView = rootView.findViewById(R.id.load_more_grid_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        dataGridView.setLayoutManager(gridLayoutManager);
        mAdapter = new UserSearchAdapter();
        dataGridView.setAdapter(mAdapter);
    }

    private void initNoDataView(View rootView) {
        noDataView = rootView.findViewById(R.id.result_no_data);
        // autoRefresh fires the refresh listener set in initLoadMore, so a retry goes through
        // loadData(true).
        rootView.findViewById(R.id.result_no_data_try_again).setOnClickListener(v -> {
            noDataView.setVisibility(View.GONE);
            dataLayout.autoRefresh();
        });
    }

    private void initNoLocationView(View rootView) {
        noLocationTipView = rootView.findViewById(R.id.quick_search_no_location);
        noLocationButton = rootView.findViewById(R.id.quick_search_go_settings);
        // Default action of the tip button. loadData replaces it while the tip is up for the
        // nearby list.
        noLocationButton.setOnClickListener(v -> {
            noLocationTipView.setVisibility(View.GONE);
            Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
            ((BaseActivity)getActivity()).startNextActivityForResult(intent, Constants.REQ_LOCATION, 1);
        });
    }

    /**
     * Refresh loads page 1 and replaces the list, while load-more asks for the next page and
     * appends to it. The first load is posted 150 ms later instead of running inside onCreateView.
     */
    private void initLoadMore() {
        dataLayout.setOnRefreshListener(refreshLayout -> {
            loadData(true);
        });
        dataLayout.setOnLoadMoreListener(refreshLayout -> {
            loadData(false);
        });
        //首次加载数据
        dataLayout.postDelayed(() -> {
            dataLayout.autoRefresh();
        }, 150);
    }

    /**
     * Clears the shown results at once, then autoRefresh reloads page 1 through the refresh
     * listener.
     */
    private void reset() {
        userList.clear();
        mAdapter.notifyDataSetChanged();
        dataLayout.autoRefresh();
    }

    /**
     * For "nearby", a missing permission or location shows the tip, ends the refresh or
     * load-more, and returns before curPage changes and before any request is sent.
     */
    private void loadData(final boolean isRefresh) {
        Location currentLoc = null;
        if ("nearby".equals(filterType)) {
            if (!EvriNix.getLocationManager().checkLocationPermission()) {
                noLocationTipView.setVisibility(View.VISIBLE);
                noLocationButton.setText(R.string.go_settings);
                // This replaces the listener set in initNoLocationView. Without permission the
                // button opens the app's settings, where it is granted, and with location
                // switched off the system location settings, both under REQ_LOCATION; without a
                // location fix it retries through reset.
                noLocationButton.setOnClickListener(v -> {
                    Intent intent = new Intent();
                    if (EvriNix.getLocationManager().hasPermission()) {
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    }
                    startActivityForResult(intent, Constants.REQ_LOCATION);
                });
                finishWithoutRequest(isRefresh);
                return;
            }
            currentLoc = EvriNix.getLocationManager().getLocation();
            if (currentLoc == null) {
                noLocationTipView.setVisibility(View.VISIBLE);
                noLocationButton.setText(R.string.try_again);
                noLocationButton.setOnClickListener(v -> {
                    reset();
                });
                finishWithoutRequest(isRefresh);
                return;
            }
        }
        // The page moves before the request so the callbacks can step it back; for example, a
        // load-more from page 2 sends page 3, and an empty answer brings curPage back to 2.
        if (isRefresh) {
            curPage = 1;
        } else {
            curPage++;
        }
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("filter_type", filterType);
        Log.i(TAG, "Search by type: " + filterType);
        params.put("type", 2);
        // Coordinates are sent only for nearby, since currentLoc stays null for the other types.
        if (currentLoc != null) {
            params.put("lx", currentLoc.getLongitude());
            params.put("ly", currentLoc.getLatitude());
        }
        // Optional stored filters for this list. When none is saved, the request carries only the
        // fields above.
        SearchPreference preference = UserInfoHolder.getInstance().getSearchPreference(preferenceType);
        if (preference != null) {
            preference.fillRequestParams(params);
        }
        params.put("page", curPage);
        Log.i(TAG, "current page: " + curPage);
        params.put("per_page", NUMBER_PER_PAGE);
        NetworkService.getInstance().submitRequest("match/play", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject response) {
                // Both a refresh and a load-more end as failed here, and showResult then shows the
                // no-data view if the list is empty.
                stopRefreshState(false, false);
                if (curPage > 1) {
                    curPage--;
                }
                showResult();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // "match" is handled in two shapes: an object keyed by user id, or an array of
                // profiles.
                JSONObject jsonObject = response.optJSONObject("match");
                boolean noMoreData = false;
                if (jsonObject != null && jsonObject.length() > 0) {
                    // A refresh clears the old list only once entries have arrived, so an empty
                    // refresh leaves the previous results on screen.
                    if (isRefresh) {
                        userList.clear();
                        lastCount = 0;
                    }
                    try {
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String userId = iterator.next();
                            People people = new People();
                            ProfileHelper.initProfile(people, jsonObject.getJSONObject(userId));
                            people.setAge(ProfileHelper.getAge(people.getBirthday()));
                            userList.add(people);
                        }
                    } catch (JSONException e) {
                        // Entries parsed before the failing one stay in the list.
                        Log.e(TAG, "parse result json error", e);
                    }
                } else {
                    JSONArray jsonArray = response.optJSONArray("match");
                    if (!CommonUtil.empty(jsonArray)) {
                        if (isRefresh) {
                            userList.clear();
                            lastCount = 0;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            People people = new People();
                            ProfileHelper.initProfile(people, jsonArray.optJSONObject(i));
                            people.setAge(ProfileHelper.getAge(people.getBirthday()));
                            // Only the array branch skips people already in the list, compared
                            // with People's equals.
                            if (!userList.contains(people)) {
                                userList.add(people);
                            }
                        }
                    }
                }
                // showResult must run while lastCount still holds the size from before this
                // response, so lastCount is updated only after it.
                showResult();
                lastCount = userList.size();
                // noMoreData is true when "match" is neither a non-empty object nor a non-empty
                // array.
                noMoreData = (jsonObject == null || jsonObject.length() == 0) && CommonUtil.empty(response.optJSONArray("match"));
                if (noMoreData && curPage > 1) {
                    curPage--;
                }
                stopRefreshState(true, noMoreData);
            }

            @Override
            public void onCancel() {
                // A cancel finishes the spinner as a success and does not mark the end of the
                // data. Like a failure, it undoes the page step of this load-more.
                stopRefreshState(true, false);
                if (curPage > 1) {
                    curPage--;
                }
            }

            // Ends whichever gesture started this load. A refresh ignores noMoreData, while a
            // load-more finishes after 100 ms and, when noMoreData is true, marks the end of the
            // data.
            private void stopRefreshState(boolean success, boolean noMoreData) {
                if (isRefresh) {
                    dataLayout.finishRefresh(success);
                } else {
                    dataLayout.finishLoadMore(100, success, noMoreData);
                }
            }
        });
    }

    /** Ends the refresh or load-more of a nearby search that sends no request. */
    private void finishWithoutRequest(boolean isRefresh) {
        if (isRefresh) {
            dataLayout.finishRefresh(false);
        } else {
            // No delay and no end-of-data mark, so load-more can be tried again.
            dataLayout.finishLoadMore(0, false, false);
        }
    }

    /**
     * With lastCount 0 the whole grid is redrawn. Otherwise only the added range is inserted, and
     * a list that did not grow gets no notify call.
     */
    private void showResult() {
        if (lastCount == 0) {
            mAdapter.notifyDataSetChanged();
        } else {
            int currentCount = userList.size();
            if (currentCount > lastCount) {
                mAdapter.notifyItemRangeInserted(lastCount, currentCount - lastCount);
            }
        }
        noDataView.setVisibility(userList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Any type other than 0, 1 or 2 gives an empty filter type, which also skips the nearby
     * checks.
     */
    private String getFilterType(int type) {
        String filterType = "";
        switch (type) {
            case 0:
                filterType = "last_login";
                break;
            case 1:
                filterType = "newbies";
                break;
            case 2:
                filterType = "nearby";
                break;
        }
        return filterType;
    }

    /**
     * Types other than 0 and 1 fall back to the nearby preference key.
     */
    private String getPreferenceType(int type) {
        String preferenceType = "nearby_preference";
        switch (type) {
            case 0:
                preferenceType = "last_login_preference";
                break;
            case 1:
                preferenceType = "newbie_preference";
                break;
            case 2:
                preferenceType = "nearby_preference";
                break;
        }
        return preferenceType;
    }

    /**
     * Binds userList entries to grid cells. It reads the fragment's list directly, so every change
     * to userList needs a notify call afterwards.
     */
    private class UserSearchAdapter extends RecyclerView.Adapter<SearchResultViewHolder> {

        @NonNull
        @Override
        public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_quick_search_result, viewGroup, false);
            return new SearchResultViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SearchResultViewHolder searchResultViewHolder, int position) {
            final People people = userList.get(position);
            // Square avatar whose side is one column width.
            searchResultViewHolder.userAvatar.setLayoutParams(new RelativeLayout.LayoutParams(getViewWidth(), getViewWidth()));
            ImageLoaderHelper.showRoundCornerImage(getActivity(), PhotoUtils.getImageUrl(people.getHeadImage(), PhotoUtils.AVATAR, people.getId()),
                    searchResultViewHolder.userAvatar, 5, R.drawable.empty_image, false);
            searchResultViewHolder.userAvatar.setOnClickListener(v -> {
                CommonUtil.openUserDetails(((BaseActivity)getActivity()), null, people);
            });
            searchResultViewHolder.profileInfo.setText(people.getNickname() + ", " + people.getAge());
            // VIP users get the VIP text color and icon, and the verified icon depends only on
            // isVerified.
            searchResultViewHolder.profileInfo.setTextColor(getResources().getColor(people.isVip() ?
                    R.color.vip_f : R.color.black_333333));
            searchResultViewHolder.vipIcon.setVisibility(people.isVip() ? View.VISIBLE : View.GONE);
            searchResultViewHolder.verifyIcon.setVisibility(people.isVerified() ? View.VISIBLE : View.GONE);
            searchResultViewHolder.locationInfo.setText(ProfileHelper.getLocationDescription(people));
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Two columns with three 6dp gaps around them
        private int getViewWidth() {
            // Example: a 1080 px wide screen where 6 dp is 18 px gives (1080 - 54) / 2 = 513 px
            // per cell.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            return (display.getWidth() - SmartUtil.dp2px(6.0F) * 3) / 2;
        }
    }

    /**
     * Holds the views of one cell, looked up once when the cell is created.
     */
    private static class SearchResultViewHolder extends RecyclerView.ViewHolder {

        ImageView userAvatar;
        TextView profileInfo;
        TextView locationInfo;
        ImageView vipIcon;
        ImageView verifyIcon;

        SearchResultViewHolder(@NonNull View itemView) {
            super(itemView);
            userAvatar = itemView.findViewById(R.id.quick_search_result_avatar);
            profileInfo = itemView.findViewById(R.id.quick_search_result_profile_info);
            locationInfo = itemView.findViewById(R.id.quick_search_result_location);
            vipIcon = itemView.findViewById(R.id.quick_search_result_vip);
            verifyIcon = itemView.findViewById(R.id.quick_search_result_verify);
        }
    }
}
