/*
 * Shows one moment's comments and likers as two tabs in a bottom sheet, each a pull-to-refresh
 * list that pages through the server 20 items at a time. openCommentPopWindow builds the window
 * through the nested builder, whose create calls init to bind views, adapters and listeners before
 * the window is shown. init ends with showContent, which starts the first load of the selected tab
 * only if it has not loaded yet. Posting a comment and toggling a like both change the caller's
 * Moment object in place, re-render the counters and post a MomentChangeEvent on the default
 * EventBus. A drag handle shrinks the sheet as it is pulled, and releasing it far enough down
 * dismisses the sheet.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.MomentChangeEvent;
import com.evrinix.trandr.model.Moment;
import com.evrinix.trandr.model.MomentComment;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.animview.ResizeAnimation;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;
import com.evrinix.trandr.tool.ProfileHelper;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Display All Comments or Liker for one moment.
 */
public class MomentCommentPopWindow extends DialogPlus implements View.OnClickListener {

    /**
     * Tab codes stored in curType and passed to showContent; any other value leaves every tab view
     * unchanged.
     */
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_LIKER = 2;

    // UI
    private Context context;
    /**
     * Each SmartRefreshLayout wraps one list and routes its pull-to-refresh and load-more gestures
     * to loadCommentList or loadLikers.
     */
    private SmartRefreshLayout commentLayout;
    private SmartRefreshLayout likerLayout;
    private RecyclerView commentListView;
    private View commentFrame;
    private View likerFrame;
    private View commentTabIndicator;
    private View likerTabIndicator;
    private EditText commentInput;
    private TextView commentSendButton;
    private ImageView commentLikeButton;
    private RecyclerView likerListView;
    private TextView commentTabText;
    private TextView likerTabText;
    private MomentCommentAdapter commentAdapter;
    private MomentLikerAdapter likerAdapter;
    /**
     * Counters in the liker panel are written from the moment by renderLikerCommentView and
     * renderLikerLikeView, together with the two tab titles.
     */
    private TextView likerCommentCountView;
    private TextView likerLikeCountView;
    private ImageView likerLikeIcon;
    // Data
    private ArrayList<MomentComment> commentList = new ArrayList<>();
    private ArrayList<People> likerList = new ArrayList<>();
    /**
     * 1-based page numbers last requested; a refresh resets them to 1, and a load-more adds 1
     * before sending.
     */
    private int curCommentPage = 1;
    private int curLikerPage = 1;
    /**
     * Set after the first comment response with success; while false, opening the comment tab
     * schedules an auto-refresh.
     */
    private boolean isCommentLoaded = false;
    /**
     * Set after the liker request succeeds and also after it fails, so switching tabs again does
     * not retry a failed first load.
     */
    private boolean isLikerLoaded = false;
    /**
     * Tab currently shown; onClick compares against it so a tap on the active tab does not
     * re-render it.
     */
    private int curType;
    /**
     * The same Moment reference the caller passed in; comment count, like count, liked flag and
     * liker list are changed on it directly.
     */
    private Moment moment;
    private  static final String TAG = "MomentComment";

    // drag data
    private float dragY;
    /**
     * Sheet height at ACTION_DOWN; it caps how far dragView may shrink the sheet and is the target
     * of restoreWindowHeight.
     */
    private int initHeight;

    // reply comment person name
    private String replyAt;

    /**
     * Copies only builder data; no view is looked up here, so init must run before any render or
     * load method.
     */
    public MomentCommentPopWindow(MomentCommentPopBuilder builder) {
        super(builder);
        context = builder.getContext();
        moment = builder.moment;
        curType = builder.initType;
    }

    /**
     * Creates the sheet with a 150 dp top margin, shows it, then makes an ACTION_DOWN above that
     * same dip2px(context, 150) raw-Y boundary dismiss it. Every other touch returns false and
     * passes on to the sheet's children.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static MomentCommentPopWindow openCommentPopWindow(Context context, Moment moment, final int type) {
        final MomentCommentPopWindow window = (MomentCommentPopWindow) new MomentCommentPopBuilder(context)
                .setMoment(moment)
                .setInitType(type)
                .setCancelable(true)
                .setMargins(0, CommonUtil.dip2px(context, 150), 0, 0)
                .setContentHolder(new ViewHolder(R.layout.popmenu_moment_comment))
                .setOnClickListener((dialog, view) -> ((MomentCommentPopWindow) dialog).onClick(view))
                .setGravity(Gravity.BOTTOM)
                .create();
        window.show();
        window.getContentContainer().setOnTouchListener((v, motionEvent) -> {
            float touchY = motionEvent.getRawY();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                    && touchY < CommonUtil.dip2px(context, 150)) {
                window.dismiss();
                return true;
            }
            return false;
        });
        return window;
    }

    /**
     * Called once by MomentCommentPopBuilder.create. The order matters: each view must be found
     * before the render call that writes to it, so the tab titles are found before
     * renderLikerCommentView and renderLikerLikeView, and showContent comes last because it
     * touches every tab view.
     */
    public void init() {
        initDragHolder();
        commentLayout = findViewById(R.id.moment_comments_layout);
        commentListView = findViewById(R.id.moment_comment_list);
        commentFrame = findViewById(R.id.moment_comment_comments_frame);
        commentTabIndicator = findViewById(R.id.moment_comment_tab_comment_indicator);
        likerLayout = findViewById(R.id.moment_liker_layout);
        likerListView = findViewById(R.id.moment_liker_list);
        likerFrame = findViewById(R.id.moment_comment_liker_frame);
        likerTabIndicator = findViewById(R.id.moment_comment_tab_like_indicator);

        commentInput = findViewById(R.id.message_send_text);
        commentSendButton = findViewById(R.id.message_send_button);
        commentLikeButton = findViewById(R.id.moment_comment_like_button);
        renderCommentLikeButton();

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                commentSendButton.setTextColor(context.getResources().getColor(
                        editable == null || CommonUtil.empty(editable.toString()) ? R.color.gray_bfbfbf : R.color.main_color
                ));
            }
        });
        // While the input has focus, the like-button frame is hidden. It comes back when focus
        // leaves.
        commentInput.setOnFocusChangeListener((v, hasFocus) ->
                findViewById(R.id.moment_comment_like_but_fr).setVisibility(hasFocus ? View.GONE : View.VISIBLE));
        // Needs commentLayout and likerLayout, which are assigned above.
        initRefreshLayout();
        commentTabText = findViewById(R.id.moment_comment_tab_comment_title);
        likerTabText = findViewById(R.id.moment_comment_tab_like_title);

        LinearLayoutManager commentLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        commentListView.setLayoutManager(commentLayoutManager);
        commentAdapter = new MomentCommentAdapter();
        commentListView.setAdapter(commentAdapter);

        LinearLayoutManager likerLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        likerListView.setLayoutManager(likerLayoutManager);
        likerAdapter = new MomentLikerAdapter();
        likerListView.setAdapter(likerAdapter);
        likerCommentCountView = findViewById(R.id.moment_comment_liker_comment_count);
        renderLikerCommentView();
        likerLikeCountView = findViewById(R.id.moment_comment_liker_liker_count);
        likerLikeIcon = findViewById(R.id.moment_comment_liker_liker_icon);
        renderLikerLikeView();

        // Opens the tab the caller asked for; this is what triggers the first network load.
        showContent(curType);
    }

    /**
     * Shows the filled or empty like icon from moment.isLiked; changeLikerCount calls it again
     * after a toggle.
     */
    private void renderCommentLikeButton() {
        commentLikeButton.setImageResource(moment.isLiked() ? R.drawable.greate_sel : R.drawable.greate_icon);
    }

    /**
     * Writes the like count twice: as a bare number in the liker panel and through the likes_num
     * format string in the tab title.
     */
    private void renderLikerLikeView() {
        likerLikeCountView.setText(moment.getLikeCount() + "");
        likerTabText.setText(context.getResources().getString(R.string.likes_num, moment.getLikeCount()));
        likerLikeIcon.setImageResource(moment.isLiked() ? R.drawable.greate_sel : R.drawable.greate_icon);
    }

    /**
     * Writes the comment count twice, in the liker panel and through the comments_num format
     * string in the comment tab title.
     */
    private void renderLikerCommentView() {
        likerCommentCountView.setText(moment.getCommentCount() + "");
        commentTabText.setText(context.getResources().getString(R.string.comments_num, moment.getCommentCount()));
    }

    /**
     * Returning true for every event keeps the MOVE and UP events coming to this handle. On
     * release, a downward drag beyond dip2px(context, 100) dismisses the sheet; anything less
     * animates it back. Example: down at rawY 800 and up at 1000 gives 200, which is compared with
     * that threshold.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initDragHolder() {
        findViewById(R.id.moment_comment_drag_holder).setOnTouchListener((view, event) -> {
            int action = event.getAction();
            float y = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dragY = y;
                    initHeight = getHolderView().getHeight();
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragView(y - dragY);
                    break;
                case MotionEvent.ACTION_UP:
                    if ((y - dragY) > CommonUtil.dip2px(context, 100)) {
                        dismiss();
                    } else {
                        restoreWindowHeight();
                    }
                    break;
            }
            return true;
        });
    }

    /**
     * Only shrinks the sheet: an upward drag (negative) is ignored, and so is a drag at or beyond
     * initHeight, so the height stays above 0. Example: initHeight 1200 and a drag of 300 set the
     * height to 900.
     */
    private void dragView(float dragHeight) {
        if (initHeight > 0 && dragHeight > 0 && initHeight > dragHeight) {
            getHolderView().getLayoutParams().height = initHeight - (int) dragHeight;
            getHolderView().requestLayout();
        }
    }

    /**
     * Animates over 120 ms from the current height back to the height recorded at ACTION_DOWN.
     */
    private void restoreWindowHeight() {
        ResizeAnimation anim = new ResizeAnimation(getHolderView());
        anim.setDuration(120);
        anim.setParams(getHolderView().getHeight(), initHeight);
        getHolderView().startAnimation(anim);
    }

    /**
     * A refresh reloads page 1 and replaces the list; a load-more requests the next page and
     * appends to it.
     */
    private void initRefreshLayout() {
        commentLayout.setOnRefreshListener(refreshLayout -> loadCommentList(true));
        commentLayout.setOnLoadMoreListener(refreshLayout -> loadCommentList(false));
        likerLayout.setOnRefreshListener(refreshLayout -> loadLikers(true));
        likerLayout.setOnLoadMoreListener(refreshLayout -> loadLikers(false));
    }

    /**
     * Both callers notify the adapter first; the scroll is posted 100 ms later on the list so that
     * it runs after that change.
     */
    private void scrollFirstComment() {
        commentListView.postDelayed(()-> commentListView.scrollToPosition(0), 100);
    }

    private void submitComment() {
        String text = commentInput.getEditableText().toString();
        // A reply whose "@name:" prefix was deleted from the input is sent as a plain comment.
        if (!CommonUtil.empty(replyAt) && !text.contains("@" + replyAt + ":")) {
            replyAt = null;
        }
        if (!CommonUtil.empty(replyAt)) {
            try {
                // The prefix is matched as plain text, so a nickname with regex characters is
                // stripped too. Example: "@Ann: hi" with replyAt "Ann" becomes " hi", and the space
                // after the colon stays.
                text = text.replace("@" + replyAt + ":", "");
            } catch (Exception ignored) { }
        }
        // The session token, the comment text and the moment id go into every request; "at" is
        // added only for a reply.
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("content", text);
        params.put("moment_id", moment.getMomentId());
        if (!CommonUtil.empty(replyAt)) {
            params.put("at", replyAt);
        }

        // The callback runs later, so the stripped text is kept in a final local; this text is
        // what the new list row shows.
        final String commentTextToSave = text;
        NetworkService.getInstance().submitRequest(context, "moment/comment", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // optString yields an empty string when the response has no "id", so the row is
                // still added, with an empty id.
                String commentId = result.optString("id");
                MomentComment comment = new MomentComment();
                comment.setCommentId(commentId);
                comment.setContent(commentTextToSave);
                // The input is cleared only here, so after a failed post both the text and replyAt
                // stay in place for another try.
                commentInput.setText("");
                comment.setSenderId(UserInfoHolder.getInstance().getProfile().getId());
                comment.setSenderNick(UserInfoHolder.getInstance().getProfile().getNickname());
                comment.setSenderAvatar(UserInfoHolder.getInstance().getProfile().getWrappedHeadImage());
                // Creation time is stored in seconds, matching the adapter, which multiplies it by
                // 1000 before formatting.
                comment.setCreateTime(System.currentTimeMillis() / 1000);
                // replyAt is read here before the next line clears it, so the new row shows its
                // "@name:" label.
                comment.setReplyAt(replyAt);
                replyAt = null;
                // The cast needs the popup's context to be a BaseActivity.
                UiViewHelper.hideSoftKeyboard((BaseActivity) context);
                // Newest comments go first: the row is inserted at index 0, and scrollFirstComment
                // brings it into view.
                commentList.add(0, comment);
                commentAdapter.notifyDataSetChanged();
                // The count is raised locally by one, not read back from the server;
                // renderLikerCommentView and the broadcast then use the new value.
                moment.setCommentCount(moment.getCommentCount() + 1);
                renderLikerCommentView();
                broadcastMomentChangeEvent();
                scrollFirstComment();
            }

            @Override
            public void onFail(JSONObject error) {
                // Only reports the error; nothing is added to the list and the counter is
                // unchanged.
                UiViewHelper.showErrorMessage(TAG, R.string.post_comment_error, error);
            }

            @Override
            public void onCancel() { }
        });
    }

    /**
     * Example: after pages 1 and 2, curCommentPage is 2; a load-more asks for page 3, and an empty
     * answer drops it back to 2 and marks no more data.
     */
    private void loadCommentList(final boolean refresh) {
        curCommentPage = refresh ? 1 : curCommentPage + 1;
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("moment_id", moment.getMomentId());
        params.put("per_page", 20);
        params.put("page", curCommentPage);
        NetworkService.getInstance().submitRequest("moment/comment_list",params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONArray commentArray = result.optJSONArray("comments");
                // An empty or missing "comments" array leaves the list untouched, even on a
                // refresh.
                if (!CommonUtil.empty(commentArray)) {
                    if (refresh) {
                        commentList.clear();
                    }
                    for(int i = 0; i < commentArray.length(); i++) {
                        JSONObject item = commentArray.optJSONObject(i);
                        MomentComment comment = new MomentComment();
                        comment.initData(item);
                        commentList.add(comment);
                    }
                    commentAdapter.notifyDataSetChanged();
                    // A load-more keeps the reader's place below.
                    if (refresh) {
                        scrollFirstComment();
                    }
                }
                isCommentLoaded = true;
                boolean nomore = (commentArray == null || commentArray.length() == 0);
                // an empty page was not consumed, so step back to the last loaded one
                if (nomore && curCommentPage > 1) {
                    curCommentPage--;
                }
                stopRefreshState(true, nomore);
            }

            @Override
            public void onFail(JSONObject error) {
                // The page counter goes back by one, so the next load-more asks for the same page
                // again.
                stopRefreshState(false, false);
                if (curCommentPage > 1) {
                    curCommentPage--;
                }
            }

            @Override
            public void onCancel() {
                // A cancelled request ends the spinner as a success without marking no more data.
                stopRefreshState(true, false);
            }

            // A refresh closes the header; a load-more closes the footer after 100 ms and passes
            // the no-more flag, which makes later load-mores stop.
            private void stopRefreshState(boolean success, boolean nomore) {
                if (commentLayout == null) {
                    return;
                }
                if (refresh) {
                    commentLayout.finishRefresh(success);
                } else {
                    commentLayout.finishLoadMore(100, success, nomore);
                }
            }
        });
    }

    /**
     * Works like loadCommentList but reads "items" and skips null entries. It also notifies the
     * adapter even when the page is empty.
     */
    private void loadLikers(final boolean refresh) {
        curLikerPage = refresh ? 1 : curLikerPage + 1;
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("moment_id", moment.getMomentId());
        params.put("per_page", 20);
        params.put("page", curLikerPage);
        NetworkService.getInstance().submitRequest("moment/like_list", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONArray array = result.optJSONArray("items");
                if (!CommonUtil.empty(array)) {
                    if (refresh) {
                        likerList.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            People liker = new People();
                            ProfileHelper.initProfile(liker, item);
                            // The like time from "add_time", formatted with msgTimeFullSdf, is
                            // stored in the liker's birthday field; MomentLikerAdapter shows that
                            // field as the row's time.
                            liker.setBirthday(DateTimeUtil.getFormatTime(DateTimeUtil.parseTimeString(item.optString("add_time")), DateTimeUtil.msgTimeFullSdf));
                            likerList.add(liker);
                        }
                    }
                }
                likerAdapter.notifyDataSetChanged();
                isLikerLoaded = true;
                boolean nomore = (array == null || array.length() == 0);
                // an empty page was not consumed, so step back to the last loaded one
                if (nomore && curLikerPage > 1) {
                    curLikerPage--;
                }
                stopRefreshState(true, nomore);
            }

            @Override
            public void onFail(JSONObject error) {
                // The page counter goes back by one, so a later load-more asks for the failed page
                // again.
                stopRefreshState(false, false);
                if (curLikerPage > 1) {
                    curLikerPage--;
                }
                isLikerLoaded = true;
            }

            @Override
            public void onCancel() {
                // A cancelled request ends the spinner as a success; the page counter is left
                // unchanged.
                stopRefreshState(true, false);
            }

            // Same rule as the comment list: refresh closes the header, load-more closes the
            // footer after 100 ms with the no-more flag.
            private void stopRefreshState(boolean success, boolean nomore) {
                if (likerLayout == null) {
                    return;
                }
                if (refresh) {
                    likerLayout.finishRefresh(success);
                } else {
                    likerLayout.finishLoadMore(100, success, nomore);
                }
            }
        });
    }

    /**
     * Reacts at once with the animation and the request. Counts, liker list and icons are updated
     * 600 ms later by the callback scheduled in startLikeAnimation.
     */
    private void markMomentLikeOrUnlike(ImageView likeButton) {
        // The target state is computed before the flip below, so the animation shows the new
        // state: +1 when liking, -1 when unliking.
        startLikeAnimation(!moment.isLiked(), likeButton);
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        params.put("moment_id", moment.getMomentId());
        // The URL must be read before the liked state flips: liked goes to unlike, not liked goes
        // to like. The state flips here, not 600 ms later in changeLikerCount, so a second tap
        // meanwhile sends the opposite request.
        String url = moment.isLiked() ? "moment/unlike" : "moment/like";
        moment.setLiked(!moment.isLiked());
        // No callback is passed, so the server's response is not read here.
        NetworkService.getInstance().submitRequest(url, params, null);
    }

    /**
     * Switches the icon, plays the heart beat, and floats a 20 dp "+1" or "-1" popup 2 dp right of
     * and 50 dp above the tapped button.
     */
    private void startLikeAnimation(boolean isLike, ImageView likeButton) {
        likeButton.setImageResource(isLike ? R.drawable.greate_sel : R.drawable.greate_icon);
        Animation likedAnim = AnimationUtils.loadAnimation(context, R.anim.heart_beat_2);
        likeButton.startAnimation(likedAnim);

        TextView likeValue = new TextView(context);
        ViewGroup.LayoutParams likeValueParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        likeValue.setLayoutParams(likeValueParams);
        likeValue.setText(isLike ? "+1" : "-1");
        likeValue.setTextColor(Color.parseColor("#FF5656"));
        likeValue.setTextSize(16);

        final PopupWindow likeValueWindow = new PopupWindow(likeValue, CommonUtil.dip2px(context, 20), CommonUtil.dip2px(context, 20));
        likeValueWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        likeValueWindow.setAnimationStyle(R.style.commentLikePop);
        PopupWindowCompat.showAsDropDown(likeValueWindow, likeButton,
                CommonUtil.dip2px(context, 2), -1 * CommonUtil.dip2px(context, 50), android.view.Gravity.TOP);

        // Scheduled on likerLikeIcon whichever button was tapped. After 600 ms it applies the
        // counts, broadcasts them and removes the floating popup.
        likerLikeIcon.postDelayed(()->{
            changeLikerCount(isLike);
            broadcastMomentChangeEvent();
            likeValueWindow.dismiss();
        }, 600);
    }

    /**
     * Applies the like locally: count plus or minus one, liked set to isLike, and the current user
     * added to or removed from the moment's liker list.
     */
    private void changeLikerCount(boolean isLike) {
        moment.setLikeCount(moment.getLikeCount() + (isLike ? 1 : -1));
        moment.setLiked(isLike);
        if (moment.isLiked()) {
            moment.getLikerList().add(new People(
                    UserInfoHolder.getInstance().getProfile().getId(),
                    UserInfoHolder.getInstance().getProfile().getNickname(),
                    UserInfoHolder.getInstance().getProfile().getWrappedHeadImage(),
                    UserInfoHolder.getInstance().getProfile().getSexuality()
            ));
        } else {
            // The loop runs to the end, so index holds the last entry whose id matches the current
            // user; only that one entry is removed. Example: liker ids [A, me, B, me] remove index
            // 3.
            int index = -1;
            for (int i = 0; i < moment.getLikerList().size(); i++) {
                if (moment.getLikerList().get(i).getId().equals(UserInfoHolder.getInstance().getProfile().getId())) {
                    index = i;
                }
            }
            if (index >= 0 && index < moment.getLikerList().size()) {
                moment.getLikerList().remove(index);
            }
        }
        renderLikerLikeView();
        renderCommentLikeButton();
    }

    /**
     * Styles the chosen tab dark and the other gray, swaps the two frames, and on a tab's first
     * showing calls autoRefresh 500 ms later; that fires the refresh listener, which loads page 1.
     */
    private void showContent(final int type) {
        switch (type) {
            case TYPE_COMMENT:
                commentTabText.setTextColor(context.getResources().getColor(R.color.black_333333));
                commentTabIndicator.setVisibility(View.VISIBLE);
                likerTabText.setTextColor(context.getResources().getColor(R.color.text_gray));
                likerTabIndicator.setVisibility(View.GONE);
                commentFrame.setVisibility(View.VISIBLE);
                likerFrame.setVisibility(View.GONE);
                if (!isCommentLoaded) {
                    commentLayout.postDelayed(()-> commentLayout.autoRefresh(), 500);
                }
                break;
            case TYPE_LIKER:
                // The liker tab has no input, so the keyboard is closed; the cast needs the
                // context to be an Activity.
                UiViewHelper.hideSoftKeyboard((Activity) context);
                commentTabText.setTextColor(context.getResources().getColor(R.color.text_gray));
                commentTabIndicator.setVisibility(View.GONE);
                likerTabText.setTextColor(context.getResources().getColor(R.color.black_333333));
                likerTabIndicator.setVisibility(View.VISIBLE);
                commentFrame.setVisibility(View.GONE);
                likerFrame.setVisibility(View.VISIBLE);
                if (!isLikerLoaded) {
                    likerLayout.postDelayed(()-> likerLayout.autoRefresh(), 500);
                }
                break;
        }
    }

    /**
     * Reached through the builder's click listener set in openCommentPopWindow, keyed on the
     * clicked view's id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_send_button:
                // Only the length is checked here, so text made of spaces is still sent.
                if (commentInput.getText().toString().length() > 0) {
                    submitComment();
                }
                break;
            // The comment entry in the liker panel always switches tabs, even if the comment tab
            // is already current.
            case R.id.moment_comment_liker_comment:
                curType = TYPE_COMMENT;
                showContent(TYPE_COMMENT);
                break;
            case R.id.moment_comment_tab_comment:
            case R.id.moment_comment_tab_comment_indicator:
            case R.id.moment_comment_tab_comment_title:
                if (curType != TYPE_COMMENT) {
                    curType = TYPE_COMMENT;
                    showContent(TYPE_COMMENT);
                }
                break;
            case R.id.moment_comment_tab_like:
            case R.id.moment_comment_tab_like_indicator:
            case R.id.moment_comment_tab_like_title:
                if (curType != TYPE_LIKER) {
                    curType = TYPE_LIKER;
                    showContent(TYPE_LIKER);
                }
                break;
            // Each like entry animates its own icon; both go through the same toggle on the shared
            // moment.
            case R.id.moment_comment_like_button:
                markMomentLikeOrUnlike(commentLikeButton);
                break;
            case R.id.moment_comment_liker_liker:
            case R.id.moment_comment_liker_liker_icon:
            case R.id.moment_comment_liker_liker_count:
                markMomentLikeOrUnlike(likerLikeIcon);
                break;
        }
    }

    /**
     * Carries the moment id, like count, comment count and liked flag as they are now. It is
     * posted after a comment succeeds and when the delayed like update runs.
     */
    private void broadcastMomentChangeEvent() {
        EventBus.getDefault().post(new MomentChangeEvent(moment.getMomentId(), moment.getLikeCount(), moment.getCommentCount(), moment.isLiked()));
    }

    private static class LikerViewHolder extends RecyclerView.ViewHolder {

        ImageView likerAvatar;
        TextView likerView;
        TextView timeView;

        LikerViewHolder(@NonNull View itemView) {
            super(itemView);
            likerAvatar = itemView.findViewById(R.id.moment_comment_sender_headimg);
            likerView = itemView.findViewById(R.id.moment_comment_sender_nick);
            timeView = itemView.findViewById(R.id.moment_comment_time);
        }
    }

    /**
     * Reads likerList directly, so any change to the list must be followed by a notify call before
     * the next layout.
     */
    private class MomentLikerAdapter extends RecyclerView.Adapter<LikerViewHolder> {

        @NonNull
        @Override
        public LikerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LikerViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_moment_liker_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LikerViewHolder holder, int position) {
            final People item = likerList.get(position);
            ImageLoaderHelper.showCircleImage(context, PhotoUtils.getImageUrl(item.getHeadImage(), PhotoUtils.AVATAR, item.getId()),
                    holder.likerAvatar, R.drawable.empty_avatar);
            holder.likerView.setText(item.getNickname());
            // The birthday field holds the like time written by loadLikers.
            holder.timeView.setText(item.getBirthday());
            // For the current user the profile's wrapped avatar replaces the list's avatar; the
            // People object is built with 0 in its last argument.
            holder.likerAvatar.setOnClickListener(view -> {
                // use the own wrapped avatar when the liker is the current user
                String avatar = UserInfoHolder.getInstance().getProfile().getId().equals(item.getId())
                        ? UserInfoHolder.getInstance().getProfile().getWrappedHeadImage() : item.getHeadImage();
                CommonUtil.openUserDetails((BaseActivity) context, null,
                        new People(item.getId(), item.getNickname(), avatar, 0));
            });
        }

        @Override
        public int getItemCount() {
            return likerList.size();
        }

        /**
         * Item ids are adapter positions, so they change whenever rows shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        ImageView senderAvatar;
        TextView senderView;
        TextView contentView;
        TextView timeView;
        TextView replyAtView;
        View mainFrame;

        CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            senderAvatar = itemView.findViewById(R.id.moment_comment_sender_headimg);
            senderView = itemView.findViewById(R.id.moment_comment_sender_nick);
            contentView = itemView.findViewById(R.id.moment_comment_text);
            replyAtView = itemView.findViewById(R.id.moment_comment_reply_at);
            timeView = itemView.findViewById(R.id.moment_comment_time);
            mainFrame = itemView.findViewById(R.id.moment_comment_main_frame);
        }
    }

    /**
     * Reads commentList directly; submitComment and loadCommentList change it, then notify.
     */
    private class MomentCommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_moment_comment_item, null));
        }

        @Override
        public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
            final MomentComment item = commentList.get(position);
            ImageLoaderHelper.showCircleImage(context, PhotoUtils.getImageUrl(item.getSenderAvatar(), PhotoUtils.AVATAR, item.getSenderId()),
                    holder.senderAvatar, R.drawable.empty_avatar);
            holder.senderView.setText(item.getSenderNick());
            holder.contentView.setText(item.getContent());
            // Visibility is set on every bind, so a recycled row never keeps the reply label of an
            // earlier comment.
            holder.replyAtView.setVisibility(CommonUtil.empty(item.getReplyAt()) ? View.GONE : View.VISIBLE);
            if (!CommonUtil.empty(item.getReplyAt())) {
                holder.replyAtView.setText("@"+ item.getReplyAt() + ":");
            }
            // Creation time is in seconds; multiplying by 1000L gives milliseconds as a long.
            // Example: 1000 s becomes 1000000 ms.
            holder.timeView.setText(DateTimeUtil.utcTimeFormat(item.getCreateTime() * 1000L, DateTimeUtil.msgTimeFullSdf));
            holder.senderAvatar.setOnClickListener(view -> {
                // use the own wrapped avatar when the sender is the current user
                String avatar = UserInfoHolder.getInstance().getProfile().getId().equals(item.getSenderId())
                        ? UserInfoHolder.getInstance().getProfile().getWrappedHeadImage() : item.getSenderAvatar();
                CommonUtil.openUserDetails((BaseActivity) context, null,
                        new People(item.getSenderId(), item.getSenderNick(), avatar, 0));
            });
            // Tapping a row makes its sender the reply target. The input is prefilled with "@nick:
            // " and the cursor set after it (6 chars for "Ann"). submitComment sends a reply only
            // while "@nick:" is still in the text.
            holder.mainFrame.setOnClickListener(view -> {
                replyAt = item.getSenderNick();
                String replyContent = "@"+ replyAt + ": ";
                commentInput.setText(replyContent);
                commentInput.setSelection(replyContent.length());
                commentInput.requestFocus();
            });
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Adds the moment and the starting tab to the dialog builder; openCommentPopWindow fills both
     * before calling create.
     */
    private static class MomentCommentPopBuilder extends Builder {

        public Moment moment;
        public int initType;

        public MomentCommentPopBuilder(Context context) {
            super(context);
        }

        public MomentCommentPopBuilder setMoment(Moment moment) {
            this.moment = moment;
            return this;
        }

        public MomentCommentPopBuilder setInitType(int initType) {
            this.initType = initType;
            return this;
        }

        /**
         * Builds the window and runs init before returning it, so all views and lists are bound
         * before openCommentPopWindow calls show.
         */
        @Override
        public DialogPlus create() {
            final MomentCommentPopWindow window = new MomentCommentPopWindow(this);
            window.init();
            return window;
        }
    }

}
