package com.evrinix.trandr.presentation.widget.dialog.plus;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorRes;

import com.evrinix.trandr.tool.CommonUtil;

/**
 * Dialog drawn over the activity's content: a dimmed full-screen layer that holds the holder's
 * view at the chosen gravity. A click on any view with an id in that view goes to the
 * OnClickListener. Unless the builder allows multiple, show() does nothing while another
 * DialogPlus is showing in the same activity.
 */
public class DialogPlus {
    private static final Object SHOWING = new Object();
    private static final int DEFAULT_ANIMATION_DURATION = 300;

    public enum Gravity {
        TOP(android.view.Gravity.TOP), BOTTOM(android.view.Gravity.BOTTOM), CENTER(android.view.Gravity.CENTER);

        private final int value;

        Gravity(int value) {
            this.value = value;
        }
    }

    /**
     * FULL stretches the content over the whole screen; without it the content wraps its height,
     * unless the holder's layout matches its parent's height.
     */
    public enum ScreenType {
        FULL
    }

    private final ViewGroup decorView;
    private final FrameLayout rootView;
    private final FrameLayout contentContainer;
    private final View holderView;
    private final boolean isCancelable;
    private final boolean isMultiple;
    private final Animation inAnim;
    private final Animation outAnim;
    private OnClickListener onClickListener;
    private boolean isDismissing;

    protected DialogPlus(Builder builder) {
        Activity activity = (Activity) builder.context;
        decorView = activity.findViewById(android.R.id.content);
        isCancelable = builder.isCancelable;
        isMultiple = builder.isMultiple;
        onClickListener = builder.onClickListener;

        // Back is consumed while the dialog shows; it closes the dialog only when cancelable.
        rootView = new FrameLayout(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                    return super.dispatchKeyEvent(event);
                }
                if (event.getAction() == KeyEvent.ACTION_UP && isCancelable) {
                    dismiss();
                }
                return true;
            }
        };
        rootView.setBackgroundColor(0x80000000);
        rootView.setFocusableInTouchMode(true);
        // Touches never reach the activity below; a press outside the content closes a cancelable
        // dialog.
        rootView.setOnTouchListener((v, event) -> {
            if (isCancelable && event.getAction() == MotionEvent.ACTION_DOWN && isOutsideHolder(event)) {
                dismiss();
            }
            return true;
        });

        int gravity = builder.gravity.value;
        boolean full = builder.screenType == ScreenType.FULL;
        contentContainer = new FrameLayout(activity);
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, gravity));

        holderView = builder.holder.inflate(contentContainer);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holderView.getLayoutParams();
        params.gravity = gravity;
        if (full) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            // A holder laid out to fill its parent gets the whole screen too, not a wrapped height.
            contentContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Without setMargins a centered dialog keeps 16dp from the edges, the others none.
        int[] margins = builder.margins;
        if (margins == null) {
            int margin = builder.gravity == Gravity.CENTER ? CommonUtil.dip2px(activity, 16) : 0;
            margins = new int[]{margin, margin, margin, margin};
        }
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        if (builder.backgroundColorResourceId != 0) {
            holderView.setBackgroundResource(builder.backgroundColorResourceId);
        }
        contentContainer.addView(holderView, params);
        assignClickListener(holderView);

        inAnim = builder.inAnimation != 0 ? AnimationUtils.loadAnimation(activity, builder.inAnimation)
                : createDefaultAnimation(builder.gravity, true);
        outAnim = builder.outAnimation != 0 ? AnimationUtils.loadAnimation(activity, builder.outAnimation)
                : createDefaultAnimation(builder.gravity, false);
        // Keeps the content at its end state until it is removed, so it does not flash back.
        outAnim.setFillAfter(true);
    }

    /**
     * Slides in from the edge for TOP and BOTTOM, fades for CENTER.
     */
    private static Animation createDefaultAnimation(Gravity gravity, boolean in) {
        Animation animation;
        if (gravity == Gravity.CENTER) {
            animation = new AlphaAnimation(in ? 0 : 1, in ? 1 : 0);
        } else {
            float hidden = gravity == Gravity.TOP ? -1 : 1;
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, in ? hidden : 0, Animation.RELATIVE_TO_SELF, in ? 0 : hidden);
        }
        animation.setDuration(DEFAULT_ANIMATION_DURATION);
        return animation;
    }

    /**
     * AdapterViews are skipped: they take no click listener, and their rows are not there yet.
     */
    private void assignClickListener(View view) {
        if (view instanceof AdapterView) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                assignClickListener(group.getChildAt(i));
            }
        }
        if (view.getId() != View.NO_ID) {
            view.setOnClickListener(v -> {
                if (onClickListener != null) {
                    onClickListener.onClick(this, v);
                }
            });
        }
    }

    private boolean isOutsideHolder(MotionEvent event) {
        float x = event.getX() - contentContainer.getLeft();
        float y = event.getY() - contentContainer.getTop();
        return x < holderView.getLeft() || x > holderView.getRight() || y < holderView.getTop() || y > holderView.getBottom();
    }

    public void show() {
        if (rootView.getParent() != null || (!isMultiple && decorView.findViewWithTag(SHOWING) != null)) {
            return;
        }
        rootView.setTag(SHOWING);
        decorView.addView(rootView);
        contentContainer.startAnimation(inAnim);
        rootView.requestFocus();
    }

    /**
     * The dialog stops counting as showing at once; its view is removed when the out animation
     * ends.
     */
    public void dismiss() {
        if (rootView.getParent() == null || isDismissing) {
            return;
        }
        isDismissing = true;
        rootView.setTag(null);
        contentContainer.startAnimation(outAnim);
        decorView.postDelayed(() -> {
            decorView.removeView(rootView);
            isDismissing = false;
        }, outAnim.computeDurationHint());
    }

    public <T extends View> T findViewById(int id) {
        return contentContainer.findViewById(id);
    }

    /**
     * The view inflated from the holder.
     */
    public View getHolderView() {
        return holderView;
    }

    /**
     * Holds the holder's view and spans its margins.
     */
    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public static class Builder {
        private final Context context;
        private ViewHolder holder;
        private Gravity gravity = Gravity.BOTTOM;
        private ScreenType screenType;
        private int[] margins;
        private boolean isCancelable = true;
        private boolean isMultiple;
        private OnClickListener onClickListener;
        private int inAnimation;
        private int outAnimation;
        private int backgroundColorResourceId;

        /**
         * The context must be an Activity: the dialog is drawn over its content.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder setContentHolder(ViewHolder holder) {
            this.holder = holder;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setScreenType(ScreenType screenType) {
            this.screenType = screenType;
            return this;
        }

        /**
         * In pixels, around the holder's view.
         */
        public Builder setMargins(int left, int top, int right, int bottom) {
            this.margins = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        /**
         * True lets the dialog show on top of another DialogPlus.
         */
        public Builder setMultiple(boolean isMultiple) {
            this.isMultiple = isMultiple;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public Builder setInAnimation(@AnimRes int inAnimation) {
            this.inAnimation = inAnimation;
            return this;
        }

        public Builder setOutAnimation(@AnimRes int outAnimation) {
            this.outAnimation = outAnimation;
            return this;
        }

        public Builder setBackgroundColorResourceId(@ColorRes int colorResId) {
            this.backgroundColorResourceId = colorResId;
            return this;
        }

        public DialogPlus create() {
            return new DialogPlus(this);
        }
    }
}
