/*
 * Shows the people returned by "user/album_access_list" in one of two modes, chosen by the "type"
 * extra. TYPE_OPERATION lists requests for the user's photos with accept and reject buttons;
 * TYPE_MANAGE uses the manage-access title and shows only reject. load fills requesterList, which
 * the adapter reads directly, and showData redraws the list and switches to the no-data view when
 * it is empty. Each accept or reject posts to "user/access" and, on success, removes that person.
 * Each time the screen starts, resetBadge asks the server to clear the photo-request badge, then
 * zeroes the local count and announces it on the EventBus.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.BadgeChangeEvent;
import com.evrinix.trandr.model.Badge;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoRequestListActivity extends ToolbarActivity {
    private static final String TAG = "PhotoRequestActivity";
    /**
     * Mode values. The chosen one is sent as the "type" parameter of the list request, and it also
     * picks the title and whether the accept button is shown.
     */
    public static final int TYPE_OPERATION = 0;
    public static final int TYPE_MANAGE = 1;

    private RecyclerView listView;
    private View noDataView;
    private RequesterAdapter mAdapter;
    /**
     * Shared by load, handleRequest and the adapter. The adapter indexes into it directly, so
     * every change is followed by showData to keep the RecyclerView in step.
     */
    private List<People> requesterList = new ArrayList<>();
    private int type = TYPE_OPERATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_requester_list);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to TYPE_OPERATION.
            type = intent.getIntExtra("type", TYPE_OPERATION);
        }
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(type == TYPE_OPERATION ? R.string.request_my_photo : R.string.manage_access);
        initView();
        load();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because this runs on every onStart rather than only on creation, coming back to the
        // screen clears the badge again.
        resetBadge();
    }

    private void initView() {
        mAdapter = new RequesterAdapter();
        listView = findViewById(R.id.fragment_requester_list_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        listView.setAdapter(mAdapter);
        noDataView = findViewById(R.id.requester_list_no_data);
        TextView noDataText = findViewById(R.id.requester_list_no_data_reason);
        noDataText.setText(R.string.no_request_photo);
        TextView noDataTryAgainView = findViewById(R.id.requester_list_no_data_try_again);
        // Try again reruns load, which appends its results to requesterList.
        noDataTryAgainView.setOnClickListener(view -> load());
    }

    private void load() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("type", type);
        // Only the first page, of up to 500 entries, is requested.
        params.put("page", 1);
        params.put("per_page", 500);
        NetworkService.getInstance().submitRequest(this, "user/album_access_list", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject dataJson) {
                // A missing or empty "list" array adds nothing but still reaches showData, so the
                // no-data view appears. Each entry is filled by ProfileHelper.initProfile plus its
                // "age" field, which optInt turns into 0 when absent.
                JSONArray array = dataJson.optJSONArray("list");
                if (!CommonUtil.empty(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject personJson = array.optJSONObject(i);
                        People people = new People();
                        ProfileHelper.initProfile(people, personJson);
                        people.setAge(personJson.optInt("age"));
                        requesterList.add(people);
                    }
                }
                showData();
            }

            @Override
            public void onFail(JSONObject dataJson) {
                // A failure also reaches showData, so an empty list then shows the no-data view
                // with its try-again button.
                showData();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void showData() {
        // Zero entries hide the RecyclerView and show the no-data view; one or more entries do the
        // reverse.
        mAdapter.notifyDataSetChanged();
        listView.setVisibility(requesterList.size() == 0 ? View.GONE : View.VISIBLE);
        noDataView.setVisibility(requesterList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void resetBadge() {
        RequestParams param = new RequestParams();
        param.put("token", SessionManager.getSessionId());
        param.put("action", 1);
        param.put("type", Badge.TYPE_PHOTO_REQUEST);
        // The local badge count is set to 0 only after the server confirms, and the posted
        // BadgeChangeEvent lets EventBus subscribers redraw their badges. A failure changes
        // nothing.
        NetworkService.getInstance().submitRequest("user/badge", param, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject dataJson) {
                UserInfoHolder.getInstance().getBadge().setPhotoRequestCount(0);
                EventBus.getDefault().post(new BadgeChangeEvent());
            }

            @Override
            public void onFail(JSONObject dataJson) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * action is "allow" from the accept button or "object" from the reject button, and user_id
     * names the requester being answered.
     */
    private void handleRequest(People people, String action) {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("user_id", people.getId());
        params.put("action", action);
        NetworkService.getInstance().submitRequest(this, "user/access", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject dataJson) {
                        // After the server accepts the action the handled entry is dropped, and
                        // the whole list, or the no-data view once it is empty, is redrawn.
                        requesterList.remove(people);
                        showData();
                    }

                    @Override
                    public void onFail(JSONObject dataJson) {
                        // On failure the person stays in the list and the error goes through the
                        // base class's showErrorMessage.
                        showErrorMessage(TAG,
                                "Handle private photo request failed", dataJson);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Holds a row's views, looked up once per inflated row so that binding only sets their
     * content.
     */
    private static class RequesterViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        ImageView vipIcon;
        TextView nicknameView;
        TextView profileView;
        TextView acceptButton;
        TextView rejectButton;

        RequesterViewHolder(@NonNull View item) {
            super(item);
            avatarView = item.findViewById(R.id.requester_item_avatar);
            vipIcon = item.findViewById(R.id.requester_item_vip);
            nicknameView = item.findViewById(R.id.requester_item_nickname);
            profileView = item.findViewById(R.id.requester_item_profile);
            acceptButton = item.findViewById(R.id.requester_item_accept);
            rejectButton = item.findViewById(R.id.requester_item_reject);
        }
    }

    private class RequesterAdapter extends RecyclerView.Adapter<RequesterViewHolder> {

        @Override
        public long getItemId(int position) {
            // The item id is simply the adapter position.
            return position;
        }

        @NonNull
        @Override
        public RequesterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(PhotoRequestListActivity.this)
                    .inflate(R.layout.layout_requester_item, parent, false);
            return new RequesterViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RequesterViewHolder holder, int position) {
            // Every bind reads the current entry and attaches fresh click listeners that capture
            // it, so a recycled row always acts on the person it now shows.
            People requester = requesterList.get(position);
            // The avatar URL is built from the head image and user id, and empty_avatar is shown
            // when no image is available.
            ImageLoaderHelper.showCircleImage(PhotoRequestListActivity.this,
                    PhotoUtils.getImageUrl(requester.getHeadImage(), PhotoUtils.AVATAR,
                            requester.getId()), holder.avatarView, R.drawable.empty_avatar);
            holder.nicknameView.setText(requester.getNickname());
            holder.profileView.setText(getShortProfile(requester));
            // In TYPE_MANAGE the accept button is hidden and only reject remains.
            holder.acceptButton.setVisibility(type == TYPE_MANAGE ? View.GONE : View.VISIBLE);
            holder.acceptButton.setOnClickListener(view -> handleRequest(requester, "allow"));
            holder.rejectButton.setOnClickListener(view -> handleRequest(requester, "object"));
        }

        /**
         * Builds the second text line from the age, then "|" and the city name when a city is set.
         * For example, age 27 in Lyon gives "27|Lyon", and age 27 with no city gives "27".
         */
        private String getShortProfile(People requester){
            StringBuffer buffer = new StringBuffer();
            buffer.append(requester.getAge());
            if (requester.getCity() != null) {
                buffer.append("|");
                buffer.append(requester.getCity().name);
            }
            return buffer.toString();
        }

        @Override
        public int getItemCount() {
            return requesterList.size();
        }
    }
}
