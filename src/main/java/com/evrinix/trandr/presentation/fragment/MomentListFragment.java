/*
 * Shows a paged list of moments from the server, either a feed chosen by type or the moments of
 * one user id, with pull-to-refresh and load-more from a SmartRefreshLayout. loadData sends the
 * request and its callback replaces or extends momentList. showData then notifies the adapter,
 * using lastMomentCount as the boundary between rows it already shows and new ones. EventBus
 * handlers, registered while the view exists, edit the list in place after block, change and
 * remove events. An empty list holds one Moment without an id, which the adapter draws as a
 * no-data view. The create button runs a photo pick or capture and opens CreateMomentActivity; a
 * successful create reloads the list from page 1.
 */
package com.evrinix.trandr.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.event.BlockEvent;
import com.evrinix.trandr.event.MomentChangeEvent;
import com.evrinix.trandr.event.MomentRemoveEvent;
import com.evrinix.trandr.model.Moment;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.CreateMomentActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.widget.MomentView;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.GalleryUtil;
import com.evrinix.trandr.tool.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态列表Fragment
 */
public class MomentListFragment extends Fragment implements View.OnClickListener, OnActivityResultCallback {

    public static final int NEW_MOMENT_LIST = 1;
    public static final int VERIFY_MOMENT_LIST = 2;
    /**
     * Sent as per_page with every request.
     */
    public static final int DEFAULT_LOAD_NUMBER = 20;

    private int type;

    /**
     * The 1-based page of the latest request. Load-more raises it before sending, and a failure, a
     * cancel or an empty load-more page gives it back.
     */
    private int curPage = 1;
    /**
     * The number of rows the adapter was last told about. showData inserts only rows past this
     * count, and 0 forces a full refresh.
     */
    private int lastMomentCount = 0;


    private MomentItemAdapter mAdapter;

    private List<Moment> momentList = new ArrayList<Moment>();

    private RecyclerView momentListView;
    private View newMomentView;
    private SmartRefreshLayout momentLayout;

    private String momentUserId;//这一项不为空说明进入的是文音详情页

    private boolean isCreateButtonAnimating = false;

    public static MomentListFragment newInstance(int type) {
        MomentListFragment fragment = new MomentListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Only "uid" is stored here, so getInt("type") later returns the Bundle default of 0.
     */
    public static MomentListFragment newInstance(String momentUserId) {
        MomentListFragment fragment = new MomentListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("uid", momentUserId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_moment_list, container, false);
        // The check prevents a second registration when the view is created again while the
        // fragment lives on; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The arguments are read without a null check, so the fragment must be built through one
        // of the newInstance methods.
        Bundle bundle = getArguments();
        type = bundle.getInt("type");//在文音详情页，这个是0
        momentUserId = bundle.getString("uid");//文音详情页专用

        this.initView(parentView);

        this.initLoadMore();

        return parentView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlock(final BlockEvent event) {
        // Every moment by the blocked sender is removed, not just the first one. Since many
        // positions can change, the whole adapter is refreshed and the count is reset to the new
        // size.
        Iterator<Moment> it = momentList.iterator();
        while (it.hasNext()) {
            Moment momentItem = it.next();
            if (CommonUtil.isObjectEquals(event.blockUserId, momentItem.getSenderId())) {
                it.remove();
            }
        }

        mAdapter.notifyDataSetChanged();
        lastMomentCount = momentList.size();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMomentChanged(final MomentChangeEvent event) {
        // index is counted by hand alongside the iterator so the matching row can be redrawn at
        // its position. Only the first match is updated.
        int index = 0;
        Iterator<Moment> it = momentList.iterator();
        while (it.hasNext()) {
            Moment momentItem = it.next();
            if (CommonUtil.isObjectEquals(event.momentId, momentItem.getMomentId())) {
                momentItem.setCommentCount(event.commentCount);
                momentItem.setLikeCount(event.likeCount);
                momentItem.setLiked(event.isLiked);
                mAdapter.notifyItemChanged(index);
                break;
            }
            index++;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMomentRemoved(final MomentRemoveEvent event) {
        int index = 0;
        Iterator<Moment> it = momentList.iterator();
        while (it.hasNext()) {
            Moment momentItem = it.next();
            if (CommonUtil.isObjectEquals(event.momentId, momentItem.getMomentId())) {
                it.remove();
                mAdapter.notifyItemRemoved(index);
                // The rows after the removed one move up a place. For example, if index 1 is
                // removed from 5 rows, the size becomes 4 and rows 1 to 3 are rebound.
                mAdapter.notifyItemRangeChanged(index, momentList.size() - index);
                lastMomentCount = momentList.size();
                break;
            }
            index++;
        }
    }

    private void initView(View parentView) {

        this.momentListView = parentView.findViewById(R.id.moment_moment_list);
        this.newMomentView = parentView.findViewById(R.id.moment_create);
        newMomentView.setOnClickListener(this);

        this.momentLayout = parentView.findViewById(R.id.moment_moment_layout);

        // The create button is hidden on the verified feed and on another user's page. The scroll
        // listener applies the same test, so it never brings the button back there.
        if (type == VERIFY_MOMENT_LIST || (!CommonUtil.empty(this.momentUserId) && !CommonUtil.isOwner(this.momentUserId))) {
            this.newMomentView.setVisibility(View.GONE);
        }

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) momentListView.getItemAnimator();
        // Changed rows, such as after onMomentChanged, are redrawn in place without the change
        // crossfade.
        itemAnimator.setSupportsChangeAnimations(false);

        momentListView.setFocusable(false);

        momentListView.setOnScrollListener(new MomentScrollListener());

        mAdapter = new MomentItemAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        momentListView.setLayoutManager(layoutManager);
        momentListView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initLoadMore() {

        this.momentLayout.setOnRefreshListener(refreshLayout -> {
            this.loadData(true);
        });

        this.momentLayout.setOnLoadMoreListener(refreshLayout -> {
            this.loadData(false);
        });

        // autoRefresh runs the refresh listener set above, so the first load is loadData(true).
        // This is why both listeners are set before it.
        this.momentLayout.postDelayed(() -> {
            this.momentLayout.autoRefresh();
        }, 150);
    }

    private void loadData(boolean isRefresh) {

        // Refresh always restarts at page 1; load-more asks for the next page. For example, at
        // page 3 a load-more requests page 4, and if it fails curPage returns to 3.
        curPage = isRefresh ? 1 : curPage + 1;

        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());

        //传uid说明是到moment详情页
        if (!CommonUtil.empty(momentUserId)) {
            params.put("uid", momentUserId);
        } else {
            params.put("type", type == NEW_MOMENT_LIST ? "new" : "verified");
        }

        params.put("per_page", DEFAULT_LOAD_NUMBER);

        params.put("page", curPage);
        final NetworkService.OnJsonHttpResponseCallBack jsonCallback = new NetworkService.OnJsonHttpResponseCallBack() {

            @Override
            public void onFail(JSONObject res) {
                ToastUtil.showShort(R.string.load_moment_failed);
                stopRefreshState(false, false);
                if (curPage > 1) {
                    curPage--;
                }

                // Redraws whatever the list holds. With lastMomentCount at 0 this is a full
                // adapter refresh.
                showData();
            }

            @Override
            public void onSuccess(JSONObject res) {

                JSONArray momentItemArray = res.optJSONArray("moments");

                if (!CommonUtil.empty(momentItemArray)) {
                    // New moments replace a lone placeholder as they replace the list on refresh.
                    if (isRefresh || momentList.size() == 1 && CommonUtil.empty(momentList.get(0).getMomentId())) {
                        // Resetting lastMomentCount to 0 makes the following showData do a full
                        // refresh rather than an insert.
                        momentList.clear();
                        lastMomentCount = 0;
                    }

                    for (int index = 0; index < momentItemArray.length(); index++) {
                        JSONObject momentItemObj = momentItemArray.optJSONObject(index);

                        Moment moment = new Moment();
                        moment.initData(momentItemObj);
                        // Each moment is marked as verified when this fragment is the verified
                        // feed.
                        moment.setIsVerify(type == VERIFY_MOMENT_LIST);

                        momentList.add(moment);
                    }
                }

                // 列表为空时加一个占位项，用来显示无数据视图
                if (momentList.size() == 0) {
                    addFakeMomentObject();
                }

                showData();

                // Updated after showData, so the next load-more inserts from here. For example,
                // after 20 rows a second page of 20 inserts positions 20 to 39.
                lastMomentCount = momentList.size();
                // noData tells the refresh layout there are no more pages on load more. As on a
                // failure, page 1 is never decremented.
                boolean noData = momentItemArray == null || momentItemArray.length() == 0;
                if (noData && curPage > 1) {
                    --curPage;
                }

                stopRefreshState(true, noData);
            }

            @Override
            public void onCancel() {
                // A cancel is finished as a success, with more data still allowed. As on a
                // failure, a cancelled load-more gives its page back.
                if (curPage > 1) {
                    curPage--;
                }
                stopRefreshState(true, false);
            }

            // Ends whichever gesture started this load. Load-more finishes after a 100 ms delay.
            private void stopRefreshState(boolean success, boolean noData) {

                if (isRefresh) {
                    momentLayout.finishRefresh(success);
                } else {
                    momentLayout.finishLoadMore(100, success, noData);
                }

            }
        };
        NetworkService.getInstance().submitRequest(CommonUtil.empty(momentUserId) ? "moment/moment_list" : "moment/user", params, jsonCallback);
    }

    /**
     * The placeholder has no moment id. getItemViewType turns that into the no-data row.
     */
    private void addFakeMomentObject() {
        momentList.add(new Moment());
    }

    /**
     * Picks the empty-state text by context: one text on the user's own page, another on someone
     * else's page, and a third for the feeds.
     */
    private View getNoDataView() {
        View parentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_no_topic, null);

        TextView noDataView = parentView.findViewById(R.id.no_topic_tip);

        if (!CommonUtil.empty(momentUserId)) {
            noDataView.setText(CommonUtil.isOwner(momentUserId) ? R.string.share_some_moment : R.string.no_moment_for_user);
        } else {
            noDataView.setText(R.string.no_topic_here);
        }

        return parentView;
    }

    private void showData() {
        // The full refresh also covers a list that was cleared and refilled, because those paths
        // reset lastMomentCount to 0 first. A list that did not grow gets no notification.
        if (lastMomentCount == 0) {
            mAdapter.notifyDataSetChanged();
        } else {
            int curMomentCount = momentList.size();
            if (curMomentCount > lastMomentCount) {
                mAdapter.notifyItemRangeInserted(lastMomentCount, curMomentCount - lastMomentCount);
            }
        }
    }

    /**
     * The state the button is in or moving to. A call that asks for the same state does nothing.
     */
    private boolean isCreateButtonOn = true;

    private void toggleCreateButton(boolean isOn) {
        // A toggle that arrives while an animation runs is dropped, not queued.
        if (isCreateButtonAnimating) {
            return;
        }

        if (isCreateButtonOn != isOn) {
            isCreateButtonOn = isOn;

            Animation buttonAnimation = AnimationUtils.loadAnimation(getActivity(), isOn ? R.anim.button_show : R.anim.button_hide);

            buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The button becomes visible when a show animation starts, but it only goes
                    // GONE after a hide animation ends, so it stays visible while it animates.
                    if (isOn) {
                        newMomentView.setVisibility(View.VISIBLE);
                    }
                    isCreateButtonAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isCreateButtonAnimating = false;
                    if (!isOn) {
                        newMomentView.setVisibility(View.GONE);
                    }
                }
            });

            newMomentView.startAnimation(buttonAnimation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQ_CREATE_MOMENT is the request code used in createNewMoment. A successful create
        // clears the list and reloads it from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQ_CREATE_MOMENT) {
            // Clearing, notifying and zeroing the count before autoRefresh makes the reload from
            // page 1 redraw the list in full. The result reaches this method through
            // MomentFragment, which forwards it to the list it shows.
            momentList.clear();
            mAdapter.notifyDataSetChanged();
            lastMomentCount = 0;
            momentLayout.autoRefresh();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.moment_create) {
            // "Choose" and "take" use their own request codes. Both results return through
            // the two-argument onActivityResult below.
            PopupMenuFactory.createPopupMenu(this.getActivity(), R.layout.popmenu_photo_options, (dialog, item) -> {
                dialog.dismiss();
                switch (item.getId()) {
                    case R.id.photo_options_choose:
                        PhotoManager.getInstance().selectPhoto((BaseActivity) this.getActivity(), Constants.REQ_SELECT_MOMENT_PHOTO, this);
                        break;
                    case R.id.photo_options_take:
                        PhotoManager.getInstance().takePhoto((BaseActivity) this.getActivity(), Constants.REQ_TAKE_MOMENT_PHOTO, this);
                        break;
                }
            }, true).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        File resultFile;
        String photoFilePath = "";
        // Request codes other than the two photo codes are ignored.
        switch (requestCode) {
            case Constants.REQ_TAKE_MOMENT_PHOTO:
                // A capture is read back from the fixed file "take_photo.jpg" and its orientation
                // is corrected before use.
                resultFile = FileUtils.getFile("take_photo.jpg", this.getActivity());
                BitmapUtil.rotateBitmapFile(resultFile);
                createNewMoment(resultFile.getPath());
                break;
            case Constants.REQ_SELECT_MOMENT_PHOTO:
                // A picked image arrives as a content Uri in data, so data must be non-null here;
                // GalleryUtil turns it into a file path.
                photoFilePath = GalleryUtil.getPath(this.getActivity(), data.getData());
                createNewMoment(photoFilePath);
                break;
        }

    }

    private void createNewMoment(String photoPath) {
        Intent intent = new Intent(this.getActivity(), CreateMomentActivity.class);
        // The chosen image path goes to CreateMomentActivity as the "photo" extra.
        // REQ_CREATE_MOMENT makes its result return to the three-argument onActivityResult.
        intent.putExtra("photo", photoPath);
        ((BaseActivity) this.getActivity()).startNextActivityForResult(intent, Constants.REQ_CREATE_MOMENT, 2);
    }

    private class MomentScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // 只有非精选的文音列表才要显示创建按钮
            if (type != VERIFY_MOMENT_LIST && (CommonUtil.empty(momentUserId) || CommonUtil.isOwner(momentUserId))) {
                // Only scroll steps larger than 30 in either direction toggle the button. For
                // example, dy = 45 (scrolling down) hides it, dy = -45 shows it, and dy = -10
                // changes nothing.
                if (dy > 30 || dy < -30) {
                    toggleCreateButton(dy < 0);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    private static class MomentItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * The same view as itemView. It is kept here so onBindViewHolder can cast it to
         * MomentView.
         */
        View contentView;

        public MomentItemViewHolder(View itemView) {
            super(itemView);

            this.contentView = itemView;
        }
    }

    private class MomentItemAdapter extends RecyclerView.Adapter<MomentItemViewHolder> {

        private static final int TYPE_NO_DATA = 0;
        private static final int TYPE_NORMAL = 1;

        @NonNull
        @Override
        public MomentItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View contentView = null;
            // The no-data view is built fresh from getNoDataView, so its text reflects the current
            // user id.
            switch (viewType) {
                case TYPE_NORMAL:
                    contentView = new MomentView(getActivity());
                    break;
                case TYPE_NO_DATA:
                    contentView = getNoDataView();
                    break;
            }
            return new MomentItemViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(@NonNull MomentItemViewHolder holder, int position) {
            Moment moment = momentList.get(position);
            // The placeholder row holds the no-data view, not a MomentView, so it is left unbound.
            if (!CommonUtil.empty(moment.getMomentId())) {
                ((MomentView) holder.contentView).setMoment(moment);
            }

        }

        @Override
        public int getItemCount() {
            return momentList.size();
        }

        @Override
        public long getItemId(int position) {
            // Parses the moment id string as a long.
            return Long.valueOf(momentList.get(position).getMomentId());
        }

        @Override
        public int getItemViewType(int position) {
            // A moment with an empty id is the placeholder added by addFakeMomentObject.
            return !CommonUtil.empty(momentList.get(position).getMomentId()) ? TYPE_NORMAL : TYPE_NO_DATA;
        }
    }
}
