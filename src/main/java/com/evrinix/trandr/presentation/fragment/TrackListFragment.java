/*
 * Shows a paged list of people loaded from the server service passed in, with pull-to-refresh and
 * load-more handled by a SmartRefreshLayout. newInstance stores the service, type, membership gate
 * and empty-state resources as arguments, and onCreateView reads them, builds the RecyclerView and
 * starts a refresh shortly afterwards. loadData sends either page-based parameters (block list) or
 * cursor-based ones (other services), and its callback merges rows into peopleList. When that list
 * is empty it holds a single NODATA placeholder row, and showResult then notifies the adapter
 * using lastCount. Rows offer a rose, chat or unblock action, and resetBadge separately clears a
 * server-side badge and refreshes the parent fragment's tab.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.model.Badge;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;
import com.evrinix.trandr.tool.ToastUtil;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackListFragment extends Fragment {
    private static final String TAG = "TrackList";
    /**
     * Id given to the placeholder People, which the adapter turns into view type 0 and leaves
     * unbound.
     */
    private static final String NO_DATA = "NODATA";
    private static final int NUMBER_PER_PAGE = 20;
    /**
     * Sent as the "type" parameter for cursor-based services, and also picks the badge when the
     * service is "user/history".
     */
    private int type;
    /**
     * Page counter used only by the block list: it rises before each load-more and goes back down
     * when that page is empty, fails or is cancelled.
     */
    private int curPage;
    /**
     * Size of peopleList after the last displayed result, used by showResult as the position where
     * new rows start.
     */
    private int lastCount;
    /**
     * Cursor for the next load-more: the last parsed person's id when indexKey is "index",
     * otherwise that record's "add_time" string.
     */
    private String lastIndex;
    private String service, indexKey;
    private int noDataReasonId;
    private int noDataIconId;
    private boolean isNeedMembership;
    private SmartRefreshLayout rootLayout;
    private RecyclerView dataListView;
    private TrackItemAdapter mAdapter;

    private List<People> peopleList = new ArrayList<>();


    /**
     * Every argument is always written here, so the defaults used in onCreateView only apply to
     * arguments that were set some other way; a reason of 0 keeps the layout's own empty-state
     * text.
     */
    public static TrackListFragment newInstance(String service, int type, boolean isNeedMembership, int reason, int photo) {
        TrackListFragment trackListFragment = new TrackListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("service", service);
        bundle.putInt("type", type);
        bundle.putBoolean("membership", isNeedMembership);
        bundle.putInt("reason", reason);
        bundle.putInt("photo", photo);
        trackListFragment.setArguments(bundle);
        return trackListFragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_more_track_list, container, false);
        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        service = bundle.getString("service");
        isNeedMembership = bundle.getBoolean("membership", false);
        noDataReasonId = bundle.getInt("reason", 0);
        noDataIconId = bundle.getInt("photo", R.drawable.sad);
        // For example "user/history" contains "history" and pages by person id under "index",
        // while "connection/followed_list" pages by add time under "time_index".
        indexKey = service.contains("history") ? "index" : "time_index";
        initView(view);
        initLoadMore();
        return view;
    }


    private void initView(View view) {
        rootLayout = view.findViewById(R.id.track_list_layout);
        dataListView = view.findViewById(R.id.track_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        dataListView.setLayoutManager(layoutManager);
        mAdapter = new TrackItemAdapter();
        dataListView.setAdapter(mAdapter);
    }


    /**
     * Inflated again for each placeholder view holder; the reason text is replaced only when a
     * non-zero string id was given.
     */
    private View getNoDataView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_no_data, null);
        if (noDataReasonId != 0) {
            TextView noDataTV = view.findViewById(R.id.track_list_no_data_reason);
            noDataTV.setText(getResources().getString(noDataReasonId));
        }
        ImageView iconImg = view.findViewById(R.id.track_list_no_data_icon);
        iconImg.setImageResource(noDataIconId);
        return view;
    }


    private void initLoadMore() {
        rootLayout.setOnRefreshListener(refreshLayout -> loadData(true));
        rootLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
        // After a 150 ms delay autoRefresh fires the refresh listener, so the first load is
        // loadData(true).
        rootLayout.postDelayed(() -> rootLayout.autoRefresh(), 150);
    }


    /**
     * isRefresh true restarts from page 1 or from the top without a cursor; false requests the
     * next page or the records after lastIndex.
     */
    private void loadData(boolean isRefresh) {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        boolean isBlockListPage = service.equals("user/block_list");
        if (isBlockListPage) {
            // For example, with curPage at 2 a load-more sends page 3 and a refresh sends page 1.
            curPage = !isRefresh ? ++curPage : 1;
            params.put("page", curPage);
            params.put("per_page", NUMBER_PER_PAGE);
        } else {
            params.put("num", NUMBER_PER_PAGE);
            params.put("type", type);
            // A refresh leaves the cursor out, so the server answers from the top.
            if (!isRefresh)
                params.put(indexKey, lastIndex);
        }
        NetworkService.getInstance().submitRequest(service, params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONArray jRecords = jsonObject.optJSONArray("items");
                // When "items" is missing or empty the list and cursor stay as they were.
                if (!CommonUtil.empty(jRecords)) {
                    // New rows replace a lone placeholder as they replace the list on refresh.
                    if (isRefresh || peopleList.size() == 1 && NO_DATA.equals(peopleList.get(0).getId())) {
                        peopleList.clear();
                        lastCount = 0;
                    }
                    for (int i = 0; i < jRecords.length(); i++) {
                        JSONObject jrecord = jRecords.optJSONObject(i);
                        if (!CommonUtil.empty(jrecord)) {
                            People people = new People();
                            ProfileHelper.initProfile(people, jrecord);
                            people.setAge(jrecord.optInt("age"));
                            people.setCanSendRose(jrecord.optInt("can_send_rose", 1));
                            // Duplicates, as judged by People.equals, are skipped, but the cursor
                            // below still moves past them.
                            if (!peopleList.contains(people))
                                peopleList.add(people);
                            if (indexKey.equals("index"))
                                lastIndex = people.getId();
                            else
                                lastIndex = jrecord.optString("add_time");
                        }
                    }
                }
                // The placeholder keeps one row in the list so the adapter shows the empty-state
                // view.
                if (peopleList.size() == 0)
                    addFakePeopleObject();
                // noMore is true for an empty page, which tells the layout there is nothing more
                // to load; it only has an effect on a load-more.
                stopRefreshState(true, CommonUtil.empty(jRecords));
                // an empty page does not count as loaded
                if (isBlockListPage && CommonUtil.empty(jRecords) && curPage > 1)
                    curPage--;
                // showResult must run before lastCount is updated, because it compares the old
                // count with the new size.
                showResult();
                lastCount = peopleList.size();
            }


            @Override
            public void onFail(JSONObject jsonObject) {
                // On failure the list and cursor are kept, and only the animation is closed as
                // unsuccessful.
                stopRefreshState(false, false);
                if (isBlockListPage && curPage > 1)
                    curPage--;
                if (peopleList.size() == 0)
                    addFakePeopleObject();
                showResult();
            }


            @Override
            public void onCancel() {
                // Cancelling stops the animation. The list and cursor stay as they were, and a
                // cancelled load-more gives its page back, as on a failure.
                if (isBlockListPage && curPage > 1)
                    curPage--;
                stopRefreshState(true, false);
            }


            // Closes whichever animation this request started; a load-more finishes after 100 ms.
            private void stopRefreshState(boolean success, boolean noMore) {
                if (isRefresh)
                    rootLayout.finishRefresh(success);
                else
                    rootLayout.finishLoadMore(100, success, noMore);
            }
        });
    }


    private void addFakePeopleObject() {
        peopleList.add(new People(NO_DATA, NO_DATA, NO_DATA, 0));
    }


    /**
     * Public entry that clears this list's badge on the server and, once the server accepts, in
     * the local badge state.
     */
    public void resetBadge() {
        resetUserBadge();
    }


    private void resetUserBadge() {
        // Services without a badge return 0, and then no request is sent.
        final int badgeType = getBadgeType();
        if (badgeType == 0)
            return;
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("action", 1);
        params.put("type", badgeType);
        NetworkService.getInstance().submitRequest("user/badge", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The local badge is zeroed only after the server accepts; the parent tab is then
                // redrawn so its indicator matches.
                UserInfoHolder.getInstance().getBadge().setValue(badgeType, 0);
                resetTitleIndicator();
            }


            @Override
            public void onFail(JSONObject jsonObject) {
            }


            @Override
            public void onCancel() {
            }
        });
    }


    /**
     * With lastCount 0 or 1 (first load, refresh or a replaced placeholder) the whole list is
     * redrawn; otherwise only the new tail is inserted. For example, going from 20 to 35 rows
     * calls notifyItemRangeInserted(20, 15), and no growth means no notification.
     */
    private void showResult() {
        if (lastCount <= 1)
            mAdapter.notifyDataSetChanged();
        else {
            int curCount = peopleList.size();
            if (curCount > lastCount)
                mAdapter.notifyItemRangeInserted(lastCount, curCount - lastCount);
        }
    }


    /**
     * Badge type for this list, or 0 for none. "user/history" has a badge only for MATCH or
     * LIKED_ME.
     */
    private int getBadgeType() {
        int badgeType = 0;
        switch (service) {
            case "connection/myrose_list":
                badgeType = Badge.TYPE_ROSE;
                break;
            case "connection/followed_list":
                badgeType = Badge.TYPE_FAV;
                break;
            case "connection/viewed_me_list":
                badgeType = Badge.TYPE_VIEWED_ME;
                break;
            case "user/history":
                // Any other history type leaves the badge at 0.
                switch (type) {
                    case HistoryFragment.MATCH:
                        badgeType = Badge.TYPE_MATCH;
                        break;
                    case HistoryFragment.LIKED_ME:
                        badgeType = Badge.TYPE_LIKE_ME;
                        break;
                }
                break;
        }
        return badgeType;
    }


    /**
     * Only ConnectionsFragment and HistoryFragment parents are refreshed; any other parent gets
     * nothing.
     */
    private void resetTitleIndicator() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ConnectionsFragment)
            ((ConnectionsFragment) parentFragment).refreshSelectedTab();
        else if (parentFragment instanceof HistoryFragment)
            ((HistoryFragment) parentFragment).refreshSelectedTab();
    }


    /**
     * On success the person is marked as unable to get another rose and the icon is swapped, so
     * later taps on that button do nothing.
     */
    private void sendRose(People people, ImageView roseView) {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", people.getId());
        NetworkService.getInstance().submitRequest(getActivity(), R.style.Theme_Light_FullScreenDialogAct,
                R.layout.dialog_send_rose_anim, "connection/send_rose", "POST", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        people.setCanSendRose(0);
                        roseView.setImageResource(R.drawable.rose_d);
                    }


                    @Override
                    public void onFail(JSONObject jsonObject) {
                        // The person and icon stay unchanged, so the rose can be tapped again.
                        UiViewHelper.showErrorMessage(TAG, "Rose sent failed", jsonObject);
                    }


                    @Override
                    public void onCancel() {
                    }
                });
    }


    private void unblockUser(People people) {
        // Runs after a successful unblock. The row is removed and the whole list redrawn, and a
        // placeholder is added when the list becomes empty. lastCount follows the new size, so a
        // later page is inserted after the rows left.
        CommonUtil.unblockUser(getActivity(), people.getId(), () -> {
            ToastUtil.showLong(getResources().getString(R.string.unblock_user_success, people.getNickname()));
            peopleList.remove(people);
            if (peopleList.size() == 0)
                addFakePeopleObject();
            mAdapter.notifyDataSetChanged();
            lastCount = peopleList.size();
            UserInfoHolder.getInstance().removeBlockedUser(people.getId());
        });
    }


    /**
     * Reads peopleList directly, so every change to that list must be followed by one of the
     * notify calls made in this fragment.
     */
    private class TrackItemAdapter extends RecyclerView.Adapter<TrackItemViewHolder> {
        @Override
        @NonNull
        public TrackItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Person rows use the block or the normal item layout depending on the service, and
            // view type 0 gets the empty-state view.
            boolean isUnblockPage = service.equals("user/block_list");
            return new TrackItemViewHolder(viewType == 1 ? LayoutInflater.from(getActivity()).
                    inflate(isUnblockPage ? R.layout.layout_track_block_item : R.layout.layout_track_item, null) : getNoDataView());
        }


        @Override
        public void onBindViewHolder(@NonNull TrackItemViewHolder holder, int position) {
            final People people = peopleList.get(position);
            // Placeholder rows keep their inflated empty-state view and get no data or listeners.
            boolean isNoDataItem = NO_DATA.equals(people.getId());
            if (!isNoDataItem) {
                ImageLoaderHelper.showCircleImage(getActivity(), PhotoUtils.getImageUrl(people.getHeadImage(), PhotoUtils.AVATAR,
                        people.getId()), holder.avatarView, R.drawable.empty_avatar);
                holder.nickView.setText(people.getNickname());
                // Colour and VIP icon are set on every bind because holders are reused for rows of
                // either kind.
                holder.nickView.setTextColor(getResources().getColor(people.isVip() ?
                        R.color.vip_f : R.color.black_333333));
                holder.vipIcon.setVisibility(people.isVip() ? View.VISIBLE : View.GONE);
                holder.profileView.setText(getShortProfile(people));
                holder.avatarView.setOnClickListener(v -> {
                    // When the list needs membership and the current user is not VIP, tapping an
                    // avatar opens the upgrade dialog instead of the profile.
                    if (isNeedMembership && !UserInfoHolder.getInstance().getProfile().isVip())
                        VipUpgradeDialog.create((BaseActivity) getActivity()).show();
                    else
                        CommonUtil.openUserDetails((BaseActivity) getActivity(), null, people);
                });
                // Block-list rows bind only the unblock button; other rows bind rose and chat,
                // matching which fields the holder looked up.
                if (service.equals("user/block_list")) {
                    holder.unblockButton.setOnClickListener(v -> unblockUser(people));
                } else {
                    // The icon is reset on each bind because a reused holder may still show
                    // another person's rose state.
                    holder.roseButton.setImageResource(people.isCanSendRose() ? R.drawable.rose_s : R.drawable.rose_d);
                    holder.roseButton.setOnClickListener(v -> {
                        if (people.isCanSendRose())
                            sendRose(people, holder.roseButton);
                    });
                    holder.chatButton.setOnClickListener(v -> {
                        MessageUtils.showChatPage((BaseActivity) getActivity(), people);
                    });
                }
            }
        }


        @Override
        public int getItemCount() {
            return peopleList.size();
        }


        @Override
        public int getItemViewType(int position) {
            // Only the NODATA placeholder gets type 0; every real person gets type 1.
            People people = peopleList.get(position);
            if (NO_DATA.equals(people.getId()))
                return 0;
            else
                return 1;
        }


        /**
         * Produces "age divider location", for example "25 | Paris" if the divider string is "|".
         */
        private String getShortProfile(People people) {
            StringBuffer sb = new StringBuffer();
            sb.append(people.getAge()).append(" ").append(getResources().getString(R.string.divider));
            sb.append(" ").append(ProfileHelper.getLocationDescription(people));
            return sb.toString();
        }


        @Override
        public long getItemId(int position) {
            return position;
        }
    }


    /**
     * Placeholder views do not contain these ids, so their fields stay null; that is harmless
     * because placeholder rows are never bound.
     */
    private class TrackItemViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        ImageView vipIcon;
        TextView nickView;
        TextView profileView;
        ImageView roseButton;
        ImageView chatButton;
        View unblockButton;


        TrackItemViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.track_item_avatar);
            nickView = itemView.findViewById(R.id.track_item_nick);
            vipIcon = itemView.findViewById(R.id.track_item_vip);
            profileView = itemView.findViewById(R.id.track_item_profile);
            // Only the buttons of the current service's layout are looked up; the others remain
            // null.
            if (service.equals("user/block_list"))
                unblockButton = itemView.findViewById(R.id.track_item_unblock);
            else {
                roseButton = itemView.findViewById(R.id.track_item_rose);
                chatButton = itemView.findViewById(R.id.track_item_chat);
            }
        }
    }

}
