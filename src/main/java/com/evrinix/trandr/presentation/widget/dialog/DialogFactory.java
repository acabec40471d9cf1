/*
 * Provides static helpers that build and show DialogPlus dialogs: a confirm-or-cancel alert, a
 * full-screen match-success screen with animated avatars, a top banner with the likes left, and a
 * short tip message. All showAlertDialog overloads pass down to the nine-argument version, filling
 * in defaults along the way. Button text 0 keeps the layout's label, isMultiple defaults to false,
 * cancelable defaults to true, and a null cancel listener hides the cancel button. The match and
 * countdown helpers return their dialog so the caller can dismiss it.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;
import com.evrinix.trandr.tool.CommonUtil;

public class DialogFactory {
    public static void showAlertDialog(Context context,
                                       String titleText,
                                       String infoText,
                                       final DialogInterface.OnClickListener sureListener,
                                       final DialogInterface.OnClickListener cancelListener) {
        // Both text ids are 0, so both buttons keep the labels from the layout.
        showAlertDialog(context, titleText, infoText, 0, sureListener, 0, cancelListener);
    }

    public static void showAlertDialog(Context context,
                                       String titleText,
                                       String infoText,
                                       int sureText,
                                       final DialogInterface.OnClickListener sureListener,
                                       int cancelText,
                                       final DialogInterface.OnClickListener cancelListener) {

        showAlertDialog(context, titleText, infoText, sureText, sureListener, cancelText, cancelListener, false);
    }

    public static void showAlertDialog(Context context,
                                       String titleText,
                                       String infoText,
                                       int sureText,
                                       final DialogInterface.OnClickListener sureListener,
                                       int cancelText,
                                       final DialogInterface.OnClickListener cancelListener,
                                       boolean isMultiple) {

        // These shorter overloads always build a cancelable alert.
        showAlertDialog(context, titleText, infoText, true, sureText, sureListener, cancelText, cancelListener, isMultiple);
    }

    /**
     * Every click routed to the handler first dismisses the dialog, then calls the matching
     * listener if one is set.
     */
    public static void showAlertDialog(Context context,
                                       String titleText,
                                       String infoText,
                                       boolean isCancelable,
                                       int sureText,
                                       final DialogInterface.OnClickListener sureListener,
                                       int cancelText,
                                       final DialogInterface.OnClickListener cancelListener,
                                       boolean isMultiple) {
        DialogPlus dialog = new DialogPlus.Builder(context)
                .setCancelable(isCancelable)
                .setMultiple(isMultiple)
                .setContentHolder(new ViewHolder(R.layout.dialog_alert))
                .setMargins(CommonUtil.dip2px(context, 60), 0, CommonUtil.dip2px(context, 60), 0)
                .setGravity(DialogPlus.Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        dialog.dismiss();
                        switch (view.getId()) {
                            case R.id.alert_dialog_ok:
                                if (sureListener != null) {
                                    // Listeners receive a null DialogInterface and 0 as which, so
                                    // they cannot rely on either argument.
                                    sureListener.onClick(null, 0);
                                }
                                break;
                            case R.id.alert_dialog_cancel:
                                if (cancelListener != null) {
                                    cancelListener.onClick(null, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                })

                .setInAnimation(R.anim.common_alpha_in)
                .setOutAnimation(R.anim.common_alpha_out)
                .create();

        TextView titleTv = dialog.getContentContainer().findViewById(R.id.alert_dialog_title);
        titleTv.setText(titleText);
        TextView infoTv = dialog.getContentContainer().findViewById(R.id.alert_dialog_tip);
        infoTv.setText(infoText);
        TextView sureTv = dialog.getContentContainer().findViewById(R.id.alert_dialog_ok);
        // Only a positive resource id replaces the label. 0 leaves the layout text.
        if (sureText > 0) {
            sureTv.setText(sureText);
        }
        TextView cancelTv = dialog.getContentContainer().findViewById(R.id.alert_dialog_cancel);
        if (cancelText > 0) {
            cancelTv.setText(cancelText);
        }
        // Without a cancel listener the cancel button and its divider are hidden, which leaves a
        // single OK button.
        if (cancelListener == null) {
            cancelTv.setVisibility(View.GONE);
            dialog.getContentContainer().findViewById(R.id.alert_dialog_divider).setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Resolves the string resource, then shows an alert with no listeners, so OK only dismisses
     * it.
     */
    public static void showAlertDialog(Context context,
                                       String titleText,
                                       @StringRes int msgRes) {
        Resources resources = context.getResources();
        String msg = resources.getString(msgRes);
        showAlertDialog(context, titleText, msg);
    }

    public static void showAlertDialog(Context context,
                                       String titleText,
                                       String infoText) {
        // With a null OK listener the button still dismisses the dialog, because the handler
        // dismisses before dispatching.
        showAlertDialog(context, titleText, infoText, null);
    }

    public static void showAlertDialog(Context context,
                                       String titleText,
                                       String infoText,
                                       final DialogInterface.OnClickListener sureListener) {
        // Passing null as the cancel listener hides the cancel button.
        showAlertDialog(context, titleText, infoText, sureListener, null);
    }

    /**
     * A full-screen dialog with zero margins. Any click routed to the handler dismisses it and
     * reports the clicked view's id to callBack, with null data.
     */
    public static DialogPlus showMatchSuccessDialog(Context context, final People people, final OnDialogDoneCallBack callBack) {
        DialogPlus dialog = new DialogPlus.Builder(context)
                .setCancelable(true)
                .setContentHolder(new ViewHolder(R.layout.dialog_match_success))
                .setMargins(0, 0, 0, 0)
                .setScreenType(DialogPlus.ScreenType.FULL)
                .setGravity(DialogPlus.Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        dialog.dismiss();
                        if (callBack != null) {
                            callBack.onCallback(view.getId(), null);
                        }
                    }
                })
                .setInAnimation(R.anim.common_alpha_in)
                .setOutAnimation(R.anim.common_alpha_out)
                .create();

        ImageView peopleImg = dialog.getHolderView().findViewById(R.id.quickmatch_success_user_image_1);

        // Image 1 shows the matched person's avatar. empty_avatar is used as the placeholder.
        ImageLoaderHelper.showCircleImage(context,
                PhotoUtils.getImageUrl(people.getHeadImage(), PhotoUtils.AVATAR, people.getId(), true),
                peopleImg, R.drawable.empty_avatar);
        // Starts 500 pixels to the left of the final spot and slides in after a 300 ms delay over
        // 800 ms. Fill-after keeps the view at its end position.
        TranslateAnimation animation1 = new TranslateAnimation(-500, 0, 0, 0);
        animation1.setStartOffset(300);
        animation1.setDuration(800);
        animation1.setFillAfter(true);
        animation1.setInterpolator(new AccelerateInterpolator());
        animation1.setInterpolator(new BounceInterpolator());

        ImageView ownImg = dialog.getHolderView().findViewById(R.id.quickmatch_success_user_image_2);
        // Image 2 shows the current user's avatar, taken from the UserInfoHolder profile.
        ImageLoaderHelper.showCircleImage(context,
                PhotoUtils.getImageUrl(UserInfoHolder.getInstance().getProfile().getWrappedHeadImage(),
                        PhotoUtils.AVATAR, UserInfoHolder.getInstance().getProfile().getId(), true),
                ownImg, R.drawable.empty_avatar);
        // Mirrors the first slide: it starts 500 pixels to the right with the same timing.
        TranslateAnimation animation2 = new TranslateAnimation(500, 0, 0, 0);
        animation2.setStartOffset(300);
        animation2.setDuration(800);
        animation2.setFillAfter(true);
        animation2.setInterpolator(new AccelerateInterpolator());
        animation2.setInterpolator(new BounceInterpolator());
        // Scales the heart from 20% to full size around its own centre, with the same 300 ms delay
        // and 800 ms duration as the avatars.
        ScaleAnimation heartAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        heartAnimation.setStartOffset(300);
        heartAnimation.setDuration(800);
        heartAnimation.setInterpolator(new DecelerateInterpolator());
        heartAnimation.setInterpolator(new BounceInterpolator());
        heartAnimation.setFillAfter(true);
        ImageView heartImg = dialog.getHolderView().findViewById(R.id.quickmatch_success_heart);

        TextView tv = dialog.getHolderView().findViewById(R.id.quickmatch_success_tip);
        // Fills the tip string with the matched person's nickname.
        tv.setText(context.getResources().getString(R.string.you_have_matched_with, people.getNickname()));
        dialog.show();
        // The animations start right after show(), and each view is made visible just before its
        // animation begins.
        peopleImg.setVisibility(View.VISIBLE);
        peopleImg.startAnimation(animation1);
        ownImg.setVisibility(View.VISIBLE);
        ownImg.startAnimation(animation2);
        heartImg.setVisibility(View.VISIBLE);
        heartImg.startAnimation(heartAnimation);
        return dialog;
    }

    /**
     * A cancelable banner at the top of the screen. Its margins are raw pixels, not dip-converted
     * like those of the other dialogs.
     */
    public static DialogPlus showMatchPlayCountDown(Context context, int likeLeft) {
        DialogPlus dialog = new DialogPlus.Builder(context)
                .setCancelable(true)
                .setContentHolder(new ViewHolder(R.layout.dialog_quick_match_countdown))
                .setGravity(DialogPlus.Gravity.TOP)
                .setMargins(30, 30, 30, 0)
                .setInAnimation(R.anim.slide_in_top)
                .setOutAnimation(R.anim.slide_out_top)
                .create();
        TextView tv = dialog.getHolderView().findViewById(R.id.quick_match_like_countdown);
        // The num_likes_left string is formatted with likeLeft.
        tv.setText(context.getResources().getString(R.string.num_likes_left, likeLeft));
        dialog.show();
        return dialog;
    }


    /**
     * msgValue is passed to setText(int), so it must be a string resource id. The dialog is not
     * returned, so the caller cannot dismiss it.
     */
    public static void showTipMsg(Context context, int msgValue) {
        DialogPlus dialog = new DialogPlus.Builder(context)
                .setCancelable(true)
                .setContentHolder(new ViewHolder(R.layout.dialog_toast))
                .setGravity(DialogPlus.Gravity.CENTER)
                .setMargins(CommonUtil.dip2px(context, 40), 0, CommonUtil.dip2px(context, 40), 0)
                .setInAnimation(R.anim.fade_in_center)
                .setOutAnimation(R.anim.fade_out)
                .create();
        TextView tv = dialog.getHolderView().findViewById(R.id.dg_tip_msg);
        tv.setText(msgValue);
        dialog.show();
    }

    /**
     * In showMatchSuccessDialog, resultCode is the id of the clicked view and data is always null.
     */
    public interface OnDialogDoneCallBack {
        public void onCallback(int resultCode, Object data);
    }
}
