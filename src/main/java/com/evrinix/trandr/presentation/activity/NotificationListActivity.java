/*
 * Shows the signed-in user's notifications as a paged list with pull-to-refresh and load-more.
 * Both gestures call loadData, which requests "notification/list" 15 items at a time, keeps the
 * page counter curPage in step with what is shown, and fills eventList, the list the adapter
 * reads. Opening the screen triggers a first refresh after a short delay and asks the server to
 * reset the notification badge. The menu's empty action, after confirmation, clears all
 * notifications on the server and reloads from page one. Each row bolds the sender's name inside
 * its text and, unless the sender id is "1", shows an avatar that opens the sender's profile for
 * VIP users.
 */
package com.evrinix.trandr.presentation.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.Badge;
import com.evrinix.trandr.model.Event;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知列表界面
 *
 * */
public class NotificationListActivity extends ToolbarActivity {

    /**
     * Page size, sent as per_page on every list request.
     */
    public static final int DEFAULT_LOAD_NUMBER = 15;

    private RecyclerView notificationListView;
    private SmartRefreshLayout notificationLayout;
    private View noDataView;

    private NotificationAdapter mAdapter;
    /**
     * The single backing list shared by the adapter and every callback; it changes only inside
     * request callbacks, and each change is followed by notifyDataSetChanged.
     */
    private List<Event> eventList = new ArrayList<>();
    /**
     * 1-based number of the last page requested. Load-more moves it forward before the request,
     * and it is moved back when a page comes back empty or fails.
     */
    private int curPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        rightMenuId = R.menu.menu_empty;
        initToolbar(R.string.notifications);

        initView();
        initLoadMore();
        // The badge reset is a separate request whose callback touches only the badge, not the
        // list.
        resetBadge();
    }

    @Override
    protected void setBackTransition() {
        setNextActivityTransition(1);
    }

    private void initView() {
        notificationLayout = findViewById(R.id.notification_layout);
        notificationListView = findViewById(R.id.notification_list);
        noDataView = findViewById(R.id.notification_list_no_data);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        notificationListView.setLayoutManager(linearLayoutManager);
        mAdapter = new NotificationAdapter();
        notificationListView.setAdapter(mAdapter);
    }

    private void initLoadMore() {
        notificationLayout.setOnRefreshListener(refreshLayout -> loadData(true));
        notificationLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
        // autoRefresh is posted 150 ms later rather than called here; it fires the refresh
        // listener above, so the first page loads through the same loadData(true) path as a pull.
        notificationLayout.postDelayed(() -> notificationLayout.autoRefresh(), 150);
    }

    private void loadData(boolean isRefresh) {
        // A refresh always restarts at page 1, while load-more pre-increments. Example: with pages
        // 1 and 2 shown, curPage is 2, and load-more requests page 3.
        curPage = isRefresh ? 1 : ++curPage;

        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("per_page", DEFAULT_LOAD_NUMBER);
        params.put("page", curPage);

        NetworkService.getInstance().submitRequest("notification/list", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONArray data = response.optJSONArray("items");

                        // The list is cleared only once a refresh succeeds, so a failed refresh
                        // keeps the old rows on screen.
                        if (isRefresh) {
                            eventList.clear();
                        }
                        if (!CommonUtil.empty(data)) {
                            for (int idx = 0; idx < data.length(); idx ++) {
                                JSONObject item = data.optJSONObject(idx);
                                // Null entries in items are skipped, so a page may add fewer than
                                // 15 events.
                                if (item != null) {
                                    eventList.add(Event.fromJSON(item));
                                }
                            }
                        }

                        showData();

                        //没有返回数据时，说明已经没有更多数据了
                        boolean noMoreData = ((data == null || data.length() == 0));
                        // An empty page marks the end, and the counter steps back to the last page
                        // that had data. Example: page 3 comes back empty, so curPage returns to 2
                        // and finishLoadMore gets noMoreData true. On a refresh curPage is already
                        // 1 and stays there.
                        if (noMoreData) {
                            if (curPage > 1) {
                                curPage--;
                            }
                        }
                        stopRefreshState(true, noMoreData);
                    }

                    @Override
                    public void onFail(JSONObject errorResponse) {
                        // Example: a failed load of page 3 sets curPage back to 2, so the next
                        // load-more asks for page 3 again. showData still runs to update the empty
                        // view.
                        ToastUtil.showShort(R.string.load_moment_failed);
                        stopRefreshState(false, false);
                        if (curPage > 1) {
                            curPage--;
                        }
                        showData();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled request ends the indicator as a success without marking the
                        // end of the data.
                        stopRefreshState(true, false);
                    }

                    // Ends whichever indicator started this request, chosen by the captured
                    // isRefresh; load-more finishes after 100 ms and passes noMoreData through.
                    private void stopRefreshState(boolean success, boolean noMoreData) {
                        if (isRefresh) {
                            notificationLayout.finishRefresh(success);
                        }else {
                            notificationLayout.finishLoadMore(100, success, noMoreData);
                        }
                    }
                });
    }

    private void showData() {
        mAdapter.notifyDataSetChanged();
        // The placeholder view appears only when no events are held.
        if (eventList.size() > 0) {
            noDataView.setVisibility(View.GONE);
        }else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Asks for confirmation first: only Yes sends the clear request, and Cancel does nothing.
        if (item.getItemId() == R.id.action_empty) {
            DialogFactory.showAlertDialog(this,
                    getResources().getString(R.string.empty_all_notification),
                    getResources().getString(R.string.confirm_empty_notification),
                    R.string.yes, (dialog, which) -> clearNotifications(),
                    R.string.cancel, (dialog, which) -> {});
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearNotifications() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());

        NetworkService.getInstance().submitRequest(this, "notification/clear", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // After the server confirms, local rows are dropped at once and the page
                        // counter is reset, then autoRefresh reloads page 1 through loadData. A
                        // failure or cancel leaves the list unchanged.
                        eventList.clear();
                        mAdapter.notifyDataSetChanged();
                        curPage = 1;
                        if (notificationLayout != null) {
                            notificationLayout.autoRefresh();
                        }
                    }

                    @Override
                    public void onFail(JSONObject errorResponse) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    //清除通知标记
    private void resetBadge() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        // Sends action 1 with type TYPE_NOTIFICATION. Only on success is the local notification
        // badge count set to 0; a failure leaves it as it was.
        params.put("action", 1);
        params.put("type", Badge.TYPE_NOTIFICATION);

        NetworkService.getInstance().submitRequest("user/badge", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        UserInfoHolder.getInstance().getBadge().setValue(Badge.TYPE_NOTIFICATION, 0);
                    }

                    @Override
                    public void onFail(JSONObject errorResponse) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(NotificationListActivity.this).inflate(R.layout.layout_notification_item, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            Event event = eventList.get(position);

            // Sender id "1", compared as a string, gets no avatar and no click handler. Any other
            // id shows the circular avatar from PhotoUtils, with empty_avatar as the placeholder.
            if (!"1".equals(event.getFromId())) {
                holder.avatarView.setVisibility(View.VISIBLE);
                ImageLoaderHelper.showCircleImage(NotificationListActivity.this,
                        PhotoUtils.getImageUrl(event.getFromHeadImage(), PhotoUtils.AVATAR, event.getFromId()),
                        holder.avatarView, R.drawable.empty_avatar);
                holder.avatarView.setOnClickListener(view -> {
                    // VIP status is read at click time rather than bind time. Non-VIP users get
                    // the upgrade dialog instead of the sender's profile.
                    if (!UserInfoHolder.getInstance().getProfile().isVip()) {
                        VipUpgradeDialog.create(getActivity()).show();
                    }else {
                        CommonUtil.openUserDetails(getActivity(), null,
                                new People(event.getFromId(), event.getFromUsername(), event.getFromHeadImage(), 1));
                    }
                });
            }else {
                // Setting GONE explicitly matters because holders are recycled; a row reused after
                // an avatar row would otherwise keep showing the old avatar.
                holder.avatarView.setVisibility(View.GONE);
            }

            //对昵称加粗
            String content = event.getContent();
            SpannableStringBuilder builder = new SpannableStringBuilder(content);
            // With an empty or missing name, nothing is bolded.
            if (!CommonUtil.empty(event.getFromUsername())) {
                int startIdx = content.indexOf(event.getFromUsername());
                // Every occurrence of the name gets its own bold span, and the search resumes at
                // the end of the last match so matches never overlap. Example: content "Ann liked
                // Ann's photo" with name "Ann" gives spans 0–3 and 10–13, then indexOf returns -1.
                while (startIdx != -1) {
                    int nameLength = event.getFromUsername().length();
                    int endIdx = startIdx + nameLength;
                    StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                    builder.setSpan(boldStyle, startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startIdx = content.indexOf(event.getFromUsername(), endIdx);
                }
            }

            holder.contentView.setText(builder);
            holder.timeView.setText(event.getTime());
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever rows are inserted or removed.
            return position;
        }

        private NotificationListActivity getActivity() {
            return NotificationListActivity.this;
        }
    }

    /**
     * Static holder that caches the three row views, looked up once per inflated row.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView timeView;
        TextView contentView;

        NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.notification_item_avatar);
            timeView = itemView.findViewById(R.id.notification_item_time);
            contentView = itemView.findViewById(R.id.notification_item_content);
        }
    }
}
