/*
 * Shows a stack of up to four profile cards fed by a CardQueueAdapter, and lets the user swipe the
 * top card right (like) or left (pass). The head of mCards is the top card and is the only card
 * that reacts to touch. A drag moves and tilts it and fades in the like or pass icon. A release
 * more than 300 px sideways throws the card off screen; after that animation it is removed and the
 * next adapter item is added at the bottom, while a shorter release makes it bounce back. Call
 * setAdapter first, then startInitAnimation, which reveals the cards that were built hidden.
 */
package com.evrinix.trandr.presentation.widget.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.nineoldandroids.view.ViewHelper;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.LinkedList;

public class CardQueueView extends RelativeLayout implements GestureDetector.OnGestureListener {

    /**
     * The most cards initCards builds. Each throw removes one card and adds at most one, so the
     * stack never grows past this size.
     */
    public static final int QUEUE_SIZE = 4;
    /**
     * Horizontal drag, in raw pixels, past which a release counts as a choice. It also marks the
     * point where an action icon reaches full opacity, and it sets the rotation of a thrown card.
     */
    private static final int MAX_MOVE_DISTANCE = 300;
    /**
     * In dp. Converted to px, it gives the resting translation on both axes, and it is taken twice
     * off the screen width.
     */
    private static final int TOP_CARD_MARGIN = 13;

    /**
     * Raw screen coordinates captured on ACTION_DOWN. Both drag offsets and swipe direction are
     * measured from these.
     */
    private int mXStart;
    private int mYStart;
    /**
     * The head is the top card. The list order matches the z-order, because each card is added at
     * child index 0, below the ones already present.
     */
    private LinkedList<View> mCards = new LinkedList<>();
    private CardQueueAdapter mAdapter;
    private GestureDetectorCompat mDetector;
    private CardEventListener cardEventListener;
    /**
     * The resting translation and size in px. They are computed once in initCards and reused for
     * refills and rebounds.
     */
    private CardInitPosition mCardInitPosition = new CardInitPosition();

    // the position of latest card in the adapter
    private int mReadyToQueuePosition = 0;
    // the real position of current top card according to the user's whole choices
    private int mCurPosition = 0;

    public CardQueueView(Context context) {
        super(context);
        setup();
    }

    public CardQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CardQueueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        mDetector = new GestureDetectorCompat(getContext(), this);
    }

    /**
     * Resets the reported position and rebuilds the stack. The new cards stay GONE until
     * startInitAnimation is called.
     */
    public void setAdapter(CardQueueAdapter adapter) {
        mCurPosition = 0;
        mAdapter = adapter;
        mCards.clear();
        initCards();
    }

    public void setCardEventListener(CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    /**
     * The context must be an Activity. Width example: on a 1080 px screen with 13 dp = 39 px, the
     * card is 1080 - 78 = 1002 px wide.
     */
    private void initCards() {
        int screenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();

        removeAllViews();

        mCardInitPosition.x = CommonUtil.dip2px(getContext(), TOP_CARD_MARGIN);
        mCardInitPosition.y = CommonUtil.dip2px(getContext(), TOP_CARD_MARGIN);
        mCardInitPosition.width = screenWidth - CommonUtil.dip2px(getContext(), TOP_CARD_MARGIN) * 2;
        mCardInitPosition.height = calcCardHeight();
        // The loop stops at the first position the adapter cannot supply, so an adapter with two
        // items yields a two-card stack.
        for (int i = 0; i < QUEUE_SIZE; i ++) {
            View cardView = mAdapter.getView(i, null, null);
            if (CommonUtil.empty(cardView)) {
                break;
            }
            mCards.offer(cardView);
            // Ends as the index of the last card built, so the first refill asks for the item
            // after it.
            mReadyToQueuePosition = i;
            LayoutParams cardLayoutParam = new LayoutParams(mCardInitPosition.width, mCardInitPosition.height);
            // Index 0 places each later card underneath the earlier ones, so the first item is
            // drawn on top.
            addView(cardView, 0, cardLayoutParam);

            // set initial attributes
            PlayCardView card = (PlayCardView) cardView;
            card.setContent(mAdapter.getItem(i));
            cardView.setTranslationX(mCardInitPosition.x);
            cardView.setTranslationY(mCardInitPosition.y);

            cardView.setOnTouchListener(new CardOnTouchListener());
            cardView.setVisibility(GONE);
            // Only the queue head, the first card, gets the clear image; the rest are blurred.
            card.setTopCard(isTopCard(cardView));
        }

        requestLayout();
    }

    /**
     * Relies on measured widths, so it only has an effect once the cards have been laid out.
     */
    public void adjustCardNickWidth() {
        for (View v : mCards) {
            if (v instanceof PlayCardView) {
                ((PlayCardView) v).setNickMaxWidth();
            }
        }
    }

    /**
     * Display height minus status bar minus a 124 dp button area. For example, 2340 - 72 - 372 (at
     * a density of 3) gives 1896 px.
     */
    public int calcCardHeight() {
        WindowManager wm = ((Activity) getContext()).getWindowManager();
        int statusBarHeight = UiViewHelper.getStatusBarHeight(getContext());
        int buttonGroupHeight = CommonUtil.dip2px(getContext(), 124);
        return wm.getDefaultDisplay().getHeight()
                - statusBarHeight - buttonGroupHeight;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Reached only through the touch listener, which feeds the detector only while the card is
     * still the head. A tap, or any release short of a throw, therefore opens the top card's
     * profile. The context must be a BaseActivity.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // open details page

        People people = ((PlayCardView) mCards.peek()).getContent();
        CommonUtil.openUserDetails((BaseActivity) getContext(), null, people);

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    /**
     * A plain holder of pixel values shared by the layout, refill and rebound code.
     */
    private class CardInitPosition {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * Goes from the last (bottom) card to the first, making each one visible and fading it in.
     */
    public void startInitAnimation() {
        // animate cards
        for (int i = mCards.size() - 1; i >= 0; i --) {
            View v = mCards.get(i);
            v.setVisibility(VISIBLE);
            v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_center));
        }
    }

    /**
     * The card is polled before the animation, so it stops counting as the top card at once and
     * ignores any further touches. The listener gets the index before the increment, so the first
     * choice reports 0. An empty queue is ignored.
     */
    public void makeChoice(boolean right) {
        if (mCards.size() > 0) {
            throwProcessedCard(mCards.poll(), right);
            if (cardEventListener != null) {
                cardEventListener.onCardProcessed(mCurPosition, right);
            }
            ++mCurPosition;
        }
    }

    /**
     * Runs when a throw animation ends. If the queue is already empty, it only reports
     * onCardEmpty.
     */
    private void addNewCardToQueue() {
        int size = mCards.size();
        if (size == 0) {
            if (cardEventListener != null) {
                cardEventListener.onCardEmpty();
            }
            return;
        }

        // Only index 0 is touched: the new head switches from its blurred image to the clear one.
        for (int i = 0; i < size; i ++) {
            // reset current top card
            if (i == 0) {
                ((PlayCardView) mCards.get(i)).setTopCard(true);
            }
        }

        // add bottom card to queue
        PlayCardView card = (PlayCardView) mAdapter.getView(++mReadyToQueuePosition, null, null);
        if (card != null) {
            mCards.offer(card);
            LayoutParams cardLayoutParam = new LayoutParams(mCardInitPosition.width, mCardInitPosition.height);
            addView(card, 0, cardLayoutParam);
            card.setTranslationX(mCardInitPosition.x);
            card.setTranslationY(mCardInitPosition.y);
            card.setOnTouchListener(new CardOnTouchListener());
            card.setTopCard(false);
            // Defers the nickname clamp until the new card has been measured.
            card.post(() -> card.setNickMaxWidth());
        }
    }

    private boolean isTopCard(View view) {
        // Compared by identity with the queue head.
        return view == mCards.peek();
    }

    /**
     * Throws the card over 400 ms. For a right swipe, X goes to 2000, Y to 200 and rotation to
     * calcAngle(300), which is about 4.17 degrees on a 1080 px wide display. On end the view is
     * removed and the queue refilled; the card has already left mCards.
     */
    private void throwProcessedCard(View card, boolean right) {
        // fling
        ObjectAnimator oax = ObjectAnimator.ofFloat(card, "X", (right ? 2 : -2) * 1000);
        oax.setDuration(400);
        ObjectAnimator oay = ObjectAnimator.ofFloat(card, "Y", 200);
        oay.setDuration(400);
        ObjectAnimator oar = ObjectAnimator.ofFloat(card, "rotation", (right ? 1 : -1) * calcAngle(MAX_MOVE_DISTANCE));
        oar.setDuration(400);

        AnimatorSet as = new AnimatorSet();
        as.playTogether(oax, oay, oar);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                removeView(card);
                addNewCardToQueue();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        as.start();
    }

    /**
     * Offsets are added to the resting margin translation. Example: a touch down at x 500 that
     * moves to 650 gives dx 150, translationX 150 + 39, about 2.08 degrees of tilt at 1080 px, and
     * the like icon at alpha 0.5.
     */
    private void dragTopCard(View view, int x, int y) {
        int xOffset = (x - mXStart) + CommonUtil.dip2px(getContext(), TOP_CARD_MARGIN);
        int yOffset = (y - mYStart) + CommonUtil.dip2px(getContext(), TOP_CARD_MARGIN);
        ViewHelper.setTranslationX(view, xOffset);
        ViewHelper.setTranslationY(view, yOffset);
        ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5f);
        ViewHelper.setPivotY(view, view.getMeasuredHeight() * 0.5f);
        ViewHelper.setRotation(view, calcAngle(x - mXStart));

        // Clamped to MAX_MOVE_DISTANCE, so a drag of -450 gives the pass icon alpha 1.0.
        float alpha = (Math.abs(x - mXStart) > MAX_MOVE_DISTANCE) ? MAX_MOVE_DISTANCE : Math.abs(x - mXStart);
        alpha = alpha / MAX_MOVE_DISTANCE;
        ((PlayCardView) view).updateMatchActionIcon(x > mXStart, alpha);
    }

    /**
     * Returns the card to rest over 200 ms with an overshoot and fades both action icons to 0.
     * This clears whichever icon the drag showed.
     */
    private void rebounceTopCardBack(View view) {
        final AnimatorSet as = new AnimatorSet();
        ObjectAnimator oax = ObjectAnimator.ofFloat(view, "translationX", mCardInitPosition.x);
        oax.setDuration(200);
        ObjectAnimator oay = ObjectAnimator.ofFloat(view, "translationY", mCardInitPosition.y);
        oay.setDuration(200);
        ObjectAnimator oar = ObjectAnimator.ofFloat(view, "rotation", 0.0f);
        oar.setDuration(200);
        as.playTogether(oax, oay, oar);
        as.setInterpolator(new AccelerateInterpolator());
        as.setInterpolator(new OvershootInterpolator(1.0f));
        as.start();

        PlayCardView card = (PlayCardView) view;
        ObjectAnimator oai = ObjectAnimator.ofFloat(card.getLikeIcon(), "alpha", 0.0f);
        oai.setDuration(200);
        oai.start();
        ObjectAnimator oaip = ObjectAnimator.ofFloat(card.getPassIcon(), "alpha", 0.0f);
        oaip.setDuration(200);
        oaip.start();
    }

    /**
     * ObjectAnimator resolves "width" and "height" to PlayCardView.setWidth and setHeight. This
     * restores a queued card to its resting size and position.
     */
    private void queueCardBack(int queuePos) {
        View view = mCards.get(queuePos);

        // change size
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oaw = ObjectAnimator.ofInt(view, "width", mCardInitPosition.width);
        oaw.setDuration(200);
        ObjectAnimator oah = ObjectAnimator.ofInt(view, "height", mCardInitPosition.height);
        oah.setDuration(200);
        ObjectAnimator oax = ObjectAnimator.ofFloat(view, "translationX", mCardInitPosition.x);
        oax.setDuration(200);
        ObjectAnimator oay = ObjectAnimator.ofFloat(view, "translationY", mCardInitPosition.y);
        oay.setDuration(200);
        as.playTogether(oaw, oah, oax, oay);
        as.start();
    }

    /**
     * Angle in degrees is distance * 90 / (display width * 6), so dragging across the full screen
     * width tilts the card 15 degrees.
     */
    private float calcAngle(int distance) {
        return distance * 90 / (getContext().getResources().getDisplayMetrics().widthPixels * 6f);
    }

    /**
     * Attached to every card but acts only for the current head.
     */
    public class CardOnTouchListener implements OnTouchListener {
        // ACTION_DOWN -> ACTION_MOVE -> ACTION_UP
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int xPos = (int) event.getRawX();
            int yPos = (int) event.getRawY();

            // Non-top cards do not consume the event.
            if (!isTopCard(view)) {
                return false;
            }

            boolean fling = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mXStart = xPos;
                    mYStart = yPos;
                    if (cardEventListener != null) {
                        cardEventListener.preCardProcess();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    boolean right = xPos > mXStart;
                    // Example: a release 350 px left of the start counts as a fling; one 250 px
                    // right does not.
                    fling = Math.abs(xPos - mXStart) > MAX_MOVE_DISTANCE;

                    if (cardEventListener != null) {
                        cardEventListener.onCardProcessing();
                    }

                    // Once the daily match limit is reached, only left swipes (pass) go through; a
                    // fling to the right while limited is refused.
                    if (fling && (!UserInfoHolder.getInstance().isMatchPlayDayLimit() || !right)) {
                        // beyond MAX distance
                        makeChoice(right);
                    } else {
                        rebounceTopCardBack(view);
                        // The upgrade dialog appears only for a refused right fling, not for a
                        // short release.
                        if (fling && UserInfoHolder.getInstance().isMatchPlayDayLimit() && right) {
                            VipUpgradeDialog.create((BaseActivity) getContext()).show();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragTopCard(view, xPos, yPos);
                    for (int i = 1; i < mCards.size() - 1; i ++) {
                    }
                    requestLayout();

                    break;
            }

            // After a throw the view is no longer the head, so the detector never sees that
            // release and no tap fires.
            if (isTopCard(view)) {
                mDetector.onTouchEvent(event);
            }
            // Returning true keeps the move and up events of the sequence coming to this listener.
            return true;
        }
    }
}
