/*
 * Binds one Moment to an inflated card showing the sender's avatar, name, badges and age/location
 * line, the text, one image, the like count with a row of liker avatars, and the comment count.
 * setMoment is the entry point and must run before any tap, because every handler reads the moment
 * field. The image is resized and reloaded only when its key differs from the view tag, and a
 * successful load is what enables image taps. A like tap sends the request at once, but the model
 * changes only when the "+1/-1" rise animation ends. Popup menu items are routed back through the
 * same id switch in onClick.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.MomentRemoveEvent;
import com.evrinix.trandr.model.Moment;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.PhotoViewActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.dialog.MomentCommentPopWindow;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;
import com.evrinix.trandr.tool.ProfileHelper;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MomentView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Lower bound on how many liker avatars are shown; getMaxShowLikerCount returns the larger of
     * this and maxShowedLikers.
     */
    private final static int DEFAULT_MAX_COUNT_LIKER_SHOW = 6;
    /**
     * Cap on the width/height ratio of the image box for landscape images, about 1.556, so very
     * wide images get a taller box than their shape alone would give.
     */
    private final static float MAX_IMAGE_WH_RATIO = 7f / 4.5f;
    //===View==========================================================================
    private LinearLayout mainFrame;
    private TextView contentView;
    private PendingImageView senderAvatarView;
    private TextView senderNickView;
    private ImageView senderVipIcon;
    private ImageView  senderVerifyIcon;
    private TextView senderProfileView;
    private PendingImageView momentImageView;
    private View likeAction;
    private ImageView likeImage;
    private View commentAction;
    private TextView commentCountView;
    private GridView likerGridView;
    private TextView likeCountView;
    private ImageView actionIcon;
    private TextView likeChangeAnim;
    //=================================================================================
    private Moment moment;
    /**
     * Left at 0 unless set, so the default of 6 applies; any value of 6 or less has no effect.
     */
    private int maxShowedLikers = 0;
    /**
     * Image taps are ignored until this is true. It is reset on every bind of a different image
     * and set only in onLoadingComplete.
     */
    private boolean isImageLoaded = false;

    public MomentView(Context context) {
        super(context);
        initView(context);
    }

    public MomentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MomentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Attaching to this view is what lets the findViewById calls below find the layout's
        // children directly.
        LayoutInflater.from(context).inflate(R.layout.layout_moment_view, this, true);
        mainFrame = findViewById(R.id.moment_frame);
        contentView = findViewById(R.id.moment_content);
        senderAvatarView = findViewById(R.id.moment_sender_avatar);
        senderNickView = findViewById(R.id.moment_sender_name);
        senderVipIcon = findViewById(R.id.moment_sender_vip);
        senderVerifyIcon = findViewById(R.id.moment_sender_verify);
        senderProfileView = findViewById(R.id.moment_sender_profile);
        momentImageView = findViewById(R.id.moment_image);
        likeAction = findViewById(R.id.moment_like_action);
        likeImage = findViewById(R.id.moment_like_icon);
        commentAction = findViewById(R.id.moment_comment_action);
        commentCountView = findViewById(R.id.moment_comment_count);
        likeCountView = findViewById(R.id.moment_like_count);
        likerGridView = findViewById(R.id.moment_like_list);
        actionIcon = findViewById(R.id.moment_action);
        likeChangeAnim = findViewById(R.id.moment_like_change_anim);
        // Listeners for the like and comment buttons and for the text are attached later, in
        // setMoment.
        senderNickView.setOnClickListener(this);
        senderAvatarView.setOnClickListener(this);
        senderAvatarView.getContentImageView().setBackgroundResource(R.drawable.empty_avatar);
        senderProfileView.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        likerGridView.setOnItemClickListener(this);
        momentImageView.setOnClickListener(this);
        momentImageView.setBackgroundResource(R.drawable.empty_moment_image);
        momentImageView.getContentImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Needs a non-null moment and a current profile with a non-null id, since both are
     * dereferenced here.
     */
    public void setMoment(Moment moment) {
        this.moment = moment;
        if (CommonUtil.empty(moment.getContent())) {
            contentView.setVisibility(GONE);
        } else {
            contentView.setVisibility(VISIBLE);
            contentView.setText(moment.getContent());
            contentView.setOnClickListener(this);
        }
        String avatar = moment.getSenderAvatar();
        // For the current user's own moments, the avatar comes from the local profile instead of
        // the one stored in the moment.
        if (UserInfoHolder.getInstance().getProfile().getId().equals(moment.getSenderId())) {
            avatar = UserInfoHolder.getInstance().getProfile().getWrappedHeadImage();
        }
        ImageLoaderHelper.showCircleImage(getContext(),
                PhotoUtils.getImageUrl(avatar, PhotoUtils.AVATAR, moment.getSenderId(), true),
                senderAvatarView.getContentImageView(),
                R.drawable.empty_avatar);
        senderNickView.setText(moment.getSenderNick());
        senderNickView.setTextColor(getResources().getColor(moment.isSenderVip() ? R.color.vip_f : R.color.black_333333));
        senderVipIcon.setVisibility(moment.isSenderVip() ? VISIBLE : GONE);
        senderVerifyIcon.setVisibility(moment.isSenderVerified() ? VISIBLE : GONE);
        // Reads as "age divider location", built by getSenderShortDescription.
        senderProfileView.setText(getSenderShortDescription(moment));
        // The tag holds the image key last bound to this view. When the key is unchanged, the
        // image is neither cleared nor resized nor reloaded, and a loaded image stays tappable.
        if (!CommonUtil.isObjectEquals(momentImageView.getTag(), moment.getMomentImage())) {
            // Reset with the new image, so an image tap cannot open the viewer for the newly bound
            // moment until its load has finished.
            isImageLoaded = false;
            // Clearing the image keeps a recycled card from showing the previous moment's picture
            // while the new one loads.
            momentImageView.getContentImageView().setImageDrawable(null);
            // Verified moments use the AVATAR image type and others use MOMENT. The same mapping is
            // sent as the "type" extra when the viewer opens.
            final String momentImageUrl = moment.isVerify() ?
                    PhotoUtils.getImageUrl(moment.getMomentImage(),
                            PhotoUtils.AVATAR,
                            moment.getSenderId()) :
                    PhotoUtils.getImageUrl(moment.getMomentImage(),
                            PhotoUtils.MOMENT,
                            moment.getSenderId());
            ViewGroup.LayoutParams layoutParams = momentImageView.getLayoutParams();
            // The box is the screen width minus 20dp. For example, a 1080px screen at density 3
            // gives 1080 - 60 = 1020px.
            layoutParams.width = UiViewHelper.getScreenWidth(getContext()) - CommonUtil.dip2px(getContext(), 20);
            // Only landscape images with both sizes known get a shorter box. Portrait, square or
            // unknown (zero) sizes get a square box. With a width of 1020, an 800x600 image (ratio
            // 1.333) gives a height of 765, and a 2000x500 image (ratio 4, capped to 1.556) gives
            // (int)(1020 / 1.556) = 655.
            if (moment.getMomentImageWidth() > 0 && moment.getMomentImageHeight() > 0 && moment.getMomentImageWidth() > moment.getMomentImageHeight()) {
                float ratio = moment.getMomentImageWidth() * 1.0f / moment.getMomentImageHeight();
                if (ratio > MAX_IMAGE_WH_RATIO) {
                    ratio = MAX_IMAGE_WH_RATIO;
                }
                layoutParams.height = (int)(layoutParams.width / ratio);
            } else {
                layoutParams.height = layoutParams.width;
            }
            // The inner image view gets the same size, so CENTER_CROP fills the whole box.
            ViewGroup.LayoutParams imageViewParams = momentImageView.getContentImageView().getLayoutParams();
            imageViewParams.width = layoutParams.width;
            imageViewParams.height = layoutParams.height;
            // The load runs 200 ms later with the URL computed here. Its callback reads the moment
            // field at completion time, which may by then hold a newer bind.
            momentImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayMomentImage(momentImageUrl);
                }
            }, 200L);
            // The tag is set straight away, so a rebind with the same image inside the 200 ms
            // window skips scheduling a second load.
            momentImageView.setTag(moment.getMomentImage());
        }
        likeAction.setOnClickListener(this);
        commentAction.setOnClickListener(this);
        // The like row and comment count are redrawn on every bind, even when the image block
        // above was skipped.
        renderLikeView(moment);
        renderCommentLink(moment.getCommentCount());
    }

    private void displayMomentImage(String momentImageUrl) {
        // The 3dp value is converted to pixels before it is passed to the helper.
        ImageLoaderHelper.showMomentImage(momentImageUrl,
                momentImageView.getContentImageView(),
                CommonUtil.dip2px(getContext(), 3),
                new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            // On failure isImageLoaded stays false, so image taps keep being ignored for this
            // bind.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                isImageLoaded = true;
                // For verified moments, the tip shows the creation time. The timestamp is in
                // seconds, so it is multiplied by 1000 to get milliseconds before formatting with
                // ymOut.
                if (moment.isVerify()) {
                    momentImageView.setBottomTip(getResources().getString(
                            R.string.profile_verify_on,
                            DateTimeUtil.fromTimestamp(moment.getCreateTimeStamp() * 1000L, DateTimeUtil.ymOut)
                    ));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Acts only on the current user's own moments. Posting the call lets PendingImageView read a
     * measured image height if layout has run by then.
     */
    private void setPendingStatus() {
        String myId = UserInfoHolder.getInstance().getProfile().getId();
        if (myId.equals(moment.getSenderId())) {
            momentImageView.post(new Runnable() {
                @Override
                public void run() {
                    momentImageView.setPendingStatus(moment.isProcessed());
                }
            });
        }
    }

    public void setMaxShowedLikers(int maxShowedLikers) {
        this.maxShowedLikers = maxShowedLikers;
    }

    private String getSenderShortDescription(Moment moment) {
        StringBuffer sb = new StringBuffer();
        sb.append(ProfileHelper.getAge(moment.getSenderBirthday()))
                .append(" ")
                .append(getResources().getString(R.string.divider))
                .append(" ")
                .append(ProfileHelper.getLocationDescription(moment.getSenderCountry(),
                        moment.getSenderDistrict(),
                        moment.getSenderCity()));
        return sb.toString();
    }

    /**
     * Returns the first N likers in list order, where N = min(list size, max count). For example,
     * 10 likers with the default max of 6 gives the first 6.
     */
    private List<People> getShowedLikerList() {
        List<People> list = new ArrayList<>();
        int showedCount = getMaxShowLikerCount();
        if (moment.getLikerList().size() <= showedCount) {
            showedCount = moment.getLikerList().size();
        }
        for (int i = 0; i < showedCount; i++) {
            list.add(moment.getLikerList().get(i));
        }
        return list;
    }

    private void renderLikeView(Moment moment) {
        this.likeCountView.setText(Integer.valueOf(moment.getLikeCount()).toString());
        likeImage.setImageResource(moment.isLiked() ? R.drawable.greate_sel : R.drawable.greate_icon);
        List<People> showList = getShowedLikerList();
        // One column per shown avatar keeps every liker on a single row.
        likerGridView.setNumColumns(showList.size());
        MomentLikerAdapter adapter = new MomentLikerAdapter(showList);
        likerGridView.setAdapter(adapter);
        // The width is n*25dp plus 2dp between avatars; for example, 6 avatars give 6*25 + 5*2 =
        // 160dp. Zero avatars give width 0 rather than the -2dp the formula would produce.
        likerGridView.getLayoutParams().width = showList.size() == 0 ? 0 :
                CommonUtil.dip2px(getContext(), showList.size() * 25 + (showList.size() - 1) * 2);
        likerGridView.requestLayout();
    }
    private int getMaxShowLikerCount() {
        return maxShowedLikers > DEFAULT_MAX_COUNT_LIKER_SHOW ? maxShowedLikers : DEFAULT_MAX_COUNT_LIKER_SHOW;
    }

    public void renderCommentLink(int commentCount) {
        commentCountView.setText(Integer.valueOf(commentCount).toString());
    }

    public void setMomentActionIconVisible(boolean isVisible) {
        if (actionIcon != null) {
            actionIcon.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    /**
     * isLiked is the target state. The model is not changed here, so the API choice below still
     * reads the old state: a liked moment sends unlike. The request result is ignored, and the
     * model is updated at animation end whatever the server replies.
     */
    private void markMomentLikeOrUnlike(final Moment moment) {
        final boolean isLiked = !moment.isLiked();
        startLikeAnimation(isLiked); //1. display number change animation
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        params.put("moment_id", moment.getMomentId());
        final String actionApi = moment.isLiked() ? "moment/unlike" : "moment/like";
        NetworkService.getInstance().submitRequest(actionApi, params, null);
    }

    /**
     * Runs only from the end of the rise animation. Liking appends the current user to the end of
     * the liker list. Unliking removes the last entry with the current user's id, or nothing if
     * there is none.
     */
    private void changeLikerCount(boolean isLiked) {
        moment.setLikeCount(moment.getLikeCount() + (isLiked ? 1 : -1));
        moment.setLiked(isLiked);
        if (moment.isLiked()) {
            moment.getLikerList().add(new People(UserInfoHolder.getInstance().getProfile().getId(),
                    UserInfoHolder.getInstance().getProfile().getNickname(),
                    UserInfoHolder.getInstance().getProfile().getWrappedHeadImage(),
                    UserInfoHolder.getInstance().getProfile().getSexuality()));
        } else {
            int index = -1;
            for (int i = 0; i < moment.getLikerList().size(); i++) {
                if (moment.getLikerList().get(i).getId().equals(UserInfoHolder.getInstance().getProfile().getId())) {
                    index = i;
                }
            }
            if (index >=0 && index < moment.getLikerList().size()) {
                moment.getLikerList().remove(index);
            }
        }
        // Re-rendering rebuilds the adapter, so the shown avatars and the count reflect the
        // mutated list.
        renderLikeView(MomentView.this.moment);
    }

    private void startLikeAnimation(final boolean isLike) {
        // The icon switches at once, before the model changes, so the tap feels immediate.
        likeImage.setImageResource(isLike ? R.drawable.greate_sel : R.drawable.greate_icon);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.heart_beat_2);
        likeImage.startAnimation(animation);
        likeChangeAnim.setVisibility(VISIBLE);
        likeChangeAnim.setText(isLike ? "+1" : "-1");
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.moment_like_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The model update and the fade-out start only after the "+1/-1" label has
                // finished rising.
                changeLikerCount(isLike);
                endLikeAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        likeChangeAnim.startAnimation(animation);
    }

    private void endLikeAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The label is hidden only after the fade, ready for the next tap.
                likeChangeAnim.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        likeChangeAnim.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moment_like_action:
                markMomentLikeOrUnlike(moment);
                break;
            case R.id.moment_comment_action:
                MomentCommentPopWindow.openCommentPopWindow(getContext(), moment, MomentCommentPopWindow.TYPE_COMMENT);
                break;
            case R.id.moment_sender_name:
            // Tapping the name or the profile line opens the same comment popup as the comment
            // button, on the comment tab.
            case R.id.moment_sender_profile:
                MomentCommentPopWindow.openCommentPopWindow(getContext(), moment, MomentCommentPopWindow.TYPE_COMMENT);
                break;
            case R.id.moment_action:
                // The sender sees the delete menu and everyone else sees the report menu. Each
                // menu item's view is handed back to this onClick, where its id matches one of the
                // cases below.
                int menuId =  (UserInfoHolder.getInstance().getProfile().getId().equals(moment.getSenderId()))?
                        R.layout.popmenu_delete_options :
                        R.layout.popmenu_report_options;
                PopupMenuFactory.createPopupMenu(getContext(),
                        menuId,
                        new com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        dialog.dismiss();
                        MomentView.this.onClick(view);
                    }
                }, true).show();
                break;
            case R.id.delete_options_delete:
                removeMoment();
                break;
            case R.id.report_options_report:
                // This cast requires the view to be hosted in a BaseActivity; the image and avatar
                // cases below make the same cast.
                CommonUtil.openReportAbuse((BaseActivity) getContext(), moment.getSenderId());
                break;
            case R.id.report_options_block:
                CommonUtil.blockUser(getContext(), moment.getSenderId(), moment.getSenderNick());
                break;
            case R.id.moment_image:
                // Taps before a successful load of the current image are ignored.
                if (isImageLoaded) {
                    Intent intent = new Intent(getContext(), PhotoViewActivity.class);
                    intent.putExtra("images", moment.getMomentImage());
                    intent.putExtra("uid", moment.getSenderId());
                    intent.putExtra("type", moment.isVerify() ? PhotoUtils.AVATAR : PhotoUtils.MOMENT);
                    intent.putExtra("weight", moment.getMomentImageWidth());
                    // The "type" extra uses the same AVATAR/MOMENT choice as setMoment, so the
                    // viewer builds matching URLs.
                    intent.putExtra("height", moment.getMomentImageHeight());
                    ((BaseActivity) getContext()).startNextActivity(intent, 7);
                }
                break;
            case R.id.moment_sender_avatar:
                // The People object is built from the sender fields held on the moment, with 0
                // passed as the last constructor argument.
                People people = new People(moment.getSenderId(), moment.getSenderNick(), moment.getSenderAvatar(), 0);
                CommonUtil.openUserDetails((BaseActivity)getContext(), null, people);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any tap on a liker avatar opens the popup on the liker tab, whatever the position.
        MomentCommentPopWindow.openCommentPopWindow(getContext(), moment, MomentCommentPopWindow.TYPE_LIKER);
    }

    /**
     * Deletes on the server. Only on success does it post a MomentRemoveEvent with the moment id,
     * leaving removal of the card to the event's subscribers. Failure and cancel do nothing.
     */
    private void removeMoment() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("moment_id", moment.getMomentId());
        NetworkService.getInstance().submitRequest(getContext(), "moment/delete_moment", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                EventBus.getDefault().post(new MomentRemoveEvent(moment.getMomentId()));
            }

            @Override
            public void onFail(JSONObject response) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Holds the list passed in by renderLikeView, so the adapter shows at most the capped liker
     * count.
     */
    private class MomentLikerAdapter extends BaseAdapter {

        private List<People> mList;

        public MomentLikerAdapter(List<People> list) {
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New cells are plain ImageViews, and recycled cells are reused as they are.
                convertView = new ImageView(getContext());
            }
            People people = (People)getItem(position);
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.moment_liker_image_size);
            convertView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
            ImageView imageView = (ImageView)convertView;
            // Resetting to the placeholder first keeps a recycled cell from showing the previous
            // liker's avatar while the new one loads.
            imageView.setImageResource(R.drawable.empty_avatar);
            ImageLoaderHelper.showCircleImage(getContext(),
                    PhotoUtils.getImageUrl(people.getWrappedHeadImage(), PhotoUtils.AVATAR, people.getId(), true),
                    imageView,
                    R.drawable.empty_avatar);
            return convertView;
        }
    }
}
