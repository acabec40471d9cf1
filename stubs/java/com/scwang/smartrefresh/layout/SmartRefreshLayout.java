// Stand-in for SmartRefreshLayout 1.x (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Holds a header, the content and a footer, all given as children in XML. Pulling the content
 * down when it is at its top refreshes; pulling it up when it is at its end, or scrolling it to
 * its end, loads more once a load-more listener is set. The header and footer sit outside the
 * layout's bounds and slide in with the content.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout, RefreshKernel {

    private static final float DRAG_RATE = 0.5f;
    private static final float MAX_DRAG_RATE = 2.5f;

    private RefreshHeader mRefreshHeader;
    private RefreshFooter mRefreshFooter;
    private View mRefreshContent;
    /** The content itself, or the first scroll container inside it, such as a RecyclerView. */
    private View mScrollTarget;

    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mNoMoreData;

    private RefreshState mState = RefreshState.None;
    private int mSpinner;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private float mDownY;
    private boolean mDragging;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    /**
     * Setting the listener enables load more.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * Shows the header and refreshes, unless a refresh or load is already going on.
     */
    public void autoRefresh() {
        if (mState == RefreshState.None) {
            startRefresh();
        }
    }

    /**
     * Ends a refresh: the header gets onFinish and is hidden after the delay it returns. A refresh
     * starts over, so load more is allowed again.
     */
    public void finishRefresh(boolean success) {
        if (mState == RefreshState.Refreshing) {
            setState(RefreshState.RefreshFinish);
            setNoMoreData(false);
            postDelayed(this::collapse, mRefreshHeader == null ? 0 : mRefreshHeader.onFinish(this, success));
        }
    }

    /**
     * Ends a load after delayed ms; with noMoreData, load more stays off until the next refresh.
     */
    public void finishLoadMore(int delayed, boolean success, boolean noMoreData) {
        postDelayed(() -> {
            if (mState == RefreshState.Loading) {
                setState(RefreshState.LoadFinish);
                setNoMoreData(noMoreData);
                postDelayed(this::collapse, mRefreshFooter == null ? 0 : mRefreshFooter.onFinish(this, success));
            }
        }, delayed);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader) {
                mRefreshHeader = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter) {
                mRefreshFooter = (RefreshFooter) child;
            } else {
                mRefreshContent = child;
            }
        }
    }

    private static View findScrollTarget(View view) {
        if (!view.isScrollContainer() && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View target = findScrollTarget(group.getChildAt(i));
                if (target.isScrollContainer()) {
                    return target;
                }
            }
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        MarginLayoutParams lp = (MarginLayoutParams) mRefreshContent.getLayoutParams();
        int width = mRefreshContent.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + getPaddingLeft() + getPaddingRight();
        int height = mRefreshContent.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int top;
            if (child == mRefreshHeader) {
                top = getPaddingTop() - lp.bottomMargin - child.getMeasuredHeight();
            } else if (child == mRefreshFooter) {
                top = getMeasuredHeight() - getPaddingBottom() + lp.topMargin;
            } else {
                top = getPaddingTop() + lp.topMargin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // Views count as scroll containers only once attached, so the target is looked up here.
        if (mScrollTarget == null) {
            mScrollTarget = findScrollTarget(mRefreshContent);
            mScrollTarget.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (mState == RefreshState.None && !mDragging && canLoadMore()
                        && !v.canScrollVertically(1) && v.canScrollVertically(-1)) {
                    startLoadMore();
                }
            });
        }
        if (changed) {
            initialize(mRefreshHeader);
            initialize(mRefreshFooter);
        }
        // A refresh started before the header had a height shows it now.
        if (mState == RefreshState.Refreshing && mSpinner == 0) {
            moveSpinner(height(mRefreshHeader), false);
        }
    }

    private void initialize(RefreshInternal part) {
        if (part != null) {
            part.onInitialized(this, height(part), maxDrag(part));
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    /**
     * A drag starts once it passes the touch slop towards a side the content cannot scroll to;
     * from then on it moves the spinner and the release decides.
     */
    private void handleTouch(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mState == RefreshState.None && Math.abs(dy) > mTouchSlop
                        && (dy > 0 ? !mScrollTarget.canScrollVertically(-1)
                        : canLoadMore() && !mScrollTarget.canScrollVertically(1))) {
                    mDragging = true;
                    mDownY += dy > 0 ? mTouchSlop : -mTouchSlop;
                    dy = ev.getY() - mDownY;
                    setState(dy > 0 ? RefreshState.PullDownToRefresh : RefreshState.PullUpToLoad);
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                }
                if (mDragging) {
                    drag(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release();
                }
                break;
        }
    }

    private void drag(float dy) {
        if (mState == RefreshState.PullDownToRefresh || mState == RefreshState.ReleaseToRefresh) {
            int spinner = Math.min(maxDrag(mRefreshHeader), Math.max(0, (int) (dy * DRAG_RATE)));
            moveSpinner(spinner, true);
            setState(spinner >= height(mRefreshHeader) ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        } else {
            int spinner = Math.min(maxDrag(mRefreshFooter), Math.max(0, (int) (-dy * DRAG_RATE)));
            moveSpinner(-spinner, true);
            setState(spinner >= height(mRefreshFooter) ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        }
    }

    private void release() {
        if (mState == RefreshState.ReleaseToRefresh) {
            if (mRefreshHeader != null) {
                mRefreshHeader.onReleased(this, height(mRefreshHeader), maxDrag(mRefreshHeader));
            }
            startRefresh();
        } else if (mState == RefreshState.ReleaseToLoad) {
            if (mRefreshFooter != null) {
                mRefreshFooter.onReleased(this, height(mRefreshFooter), maxDrag(mRefreshFooter));
            }
            startLoadMore();
        } else {
            collapse();
        }
    }

    private void startRefresh() {
        setState(RefreshState.Refreshing);
        if (mRefreshHeader != null) {
            mRefreshHeader.onStartAnimator(this, height(mRefreshHeader), maxDrag(mRefreshHeader));
        }
        animateSpinner(height(mRefreshHeader));
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        if (mRefreshFooter != null) {
            mRefreshFooter.onStartAnimator(this, height(mRefreshFooter), maxDrag(mRefreshFooter));
        }
        animateSpinner(-height(mRefreshFooter));
        mLoadMoreListener.onLoadMore(this);
    }

    private void collapse() {
        setState(RefreshState.None);
        animateSpinner(0);
    }

    private boolean canLoadMore() {
        return mLoadMoreListener != null && !mNoMoreData;
    }

    private void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (mRefreshFooter != null) {
            mRefreshFooter.setNoMoreData(noMoreData);
        }
    }

    private void setState(RefreshState state) {
        RefreshState oldState = mState;
        if (oldState != state) {
            mState = state;
            if (mRefreshHeader != null) {
                mRefreshHeader.onStateChanged(this, oldState, state);
            }
            if (mRefreshFooter != null) {
                mRefreshFooter.onStateChanged(this, oldState, state);
            }
        }
    }

    private void animateSpinner(int spinner) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mSpinner, spinner).setDuration(250);
        mAnimator.addUpdateListener(animation -> moveSpinner((int) animation.getAnimatedValue(), false));
        mAnimator.start();
    }

    /**
     * Moves content, header and footer together; a positive spinner shows the header, a negative
     * one the footer.
     */
    private void moveSpinner(int spinner, boolean isDragging) {
        mSpinner = spinner;
        mRefreshContent.setTranslationY(spinner);
        if (mRefreshHeader != null) {
            // This stub never calls getSpinnerStyle and always moves the header and footer with
            // the content. The library positions them according to their SpinnerStyle.
            mRefreshHeader.getView().setTranslationY(spinner);
            if (spinner >= 0) {
                moving(mRefreshHeader, isDragging, spinner);
            }
        }
        if (mRefreshFooter != null) {
            mRefreshFooter.getView().setTranslationY(spinner);
            if (spinner <= 0) {
                moving(mRefreshFooter, isDragging, -spinner);
            }
        }
    }

    private void moving(RefreshInternal part, boolean isDragging, int offset) {
        int height = height(part);
        if (height > 0) {
            part.onMoving(isDragging, offset / (float) height, offset, height, maxDrag(part));
        }
    }

    private static int height(RefreshInternal part) {
        return part == null ? 0 : part.getView().getMeasuredHeight();
    }

    private static int maxDrag(RefreshInternal part) {
        return (int) (height(part) * MAX_DRAG_RATE);
    }
}
