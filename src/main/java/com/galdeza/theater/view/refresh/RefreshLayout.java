/*
 * A pull-to-refresh container with one content child (the target) and a refresh indicator laid out
 * above the top edge; pulling scrolls this layout itself downward to reveal the indicator. Pull
 * distance comes either from direct touches past the touch slop or from nested-scroll overscroll
 * reported by a nested-scrolling child. Both feed moveSpinner, which damps the distance and sets
 * the scroll position through scrollAndNotify. On release, finishSpinner animates either to
 * refreshTargetOffset, firing OnRefreshListener, or back to zero. The indicator follows each stage
 * through its RefreshControl and PullListener callbacks. While refreshing, all touches are taken
 * and a D_LinearLayoutManager target has scrolling switched off.
 */
package com.galdeza.theater.view.refresh;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

public class RefreshLayout extends ViewGroup implements NestedScrollingChild,
        NestedScrollingParent {
    /**
     * Marks activePointerId as having no tracked pointer.
     */
    private static final int INVALID_POINTER = -1;
    /**
     * Touch drags move the indicator by half the finger travel. Nested-scroll overscroll is not
     * scaled.
     */
    private static final float DRAG_RATE = .5f;
    private static final float DECELERATE_INTERPOLATION_FACTOR = 2f;
    /**
     * Marks refreshChildIndex before the indicator has been found in onMeasure.
     */
    private static final int INVALID_INDEX = -1;

    /**
     * The first child that is not the indicator, found lazily and looked up again once it stops
     * being a child.
     */
    private View targetView;
    private View refreshView;
    private RefreshControl refreshControl;
    private PullListener pullListener;
    private int touchSlop;
    private boolean isBeingDragged;
    private int activePointerId = INVALID_POINTER;
    private int refreshChildIndex = INVALID_INDEX;
    private float dragStartY;
    private float initialDownY;
    private int refreshHeight;
    /**
     * A release beyond this many pixels of pull starts a refresh. It is also the resting distance
     * while refreshing, and onLayout raises it to the indicator's height.
     */
    private float refreshTargetOffset;
    /**
     * Copy of getScrollY after the last scrollAndNotify; it is negative while pulled down, so
     * -scrollOffset is the revealed distance.
     */
    private int scrollOffset;
    /**
     * Accumulates unconsumed downward nested scroll and is reset when a nested scroll is accepted
     * or stops.
     */
    private float overscrollDistance;
    /**
     * Start distance for resetAnim and scrollToRefreshAnim, interpolated towards 0 or
     * refreshTargetOffset.
     */
    private int fromOffset;
    private Interpolator interpolator;
    private int animateDuration = 200;
    private boolean refreshing;
    /**
     * Only a user release past the threshold sets this; setRefreshing(true) clears it, so a
     * refresh started from code does not call OnRefreshListener.
     */
    private boolean notifyOnEnd;
    /**
     * Lets moveSpinner call onStop or onClear once per crossing of the threshold instead of on
     * every move.
     */
    private boolean reachedTrigger;
    private OnRefreshListener refreshListener;

    /**
     * The view must implement RefreshControl and PullListener, otherwise a ClassCastException is
     * thrown and the current view stays. Passing the current view does nothing.
     */
    public void setRefreshView(View refreshView, ViewGroup.LayoutParams params) {
        // The old indicator is detached from its parent before the new one is added.
        // refreshChildIndex is found again at the next measure.
        if (this.refreshView == refreshView) return;
        if (!(refreshView instanceof RefreshControl) || !(refreshView instanceof PullListener)) {
            throw new ClassCastException("the refreshView must implement the interfaces RefreshControl and PullListener");
        }
        if (this.refreshView != null && this.refreshView.getParent() != null) {
            ((ViewGroup) this.refreshView.getParent()).removeView(this.refreshView);
        }
        this.refreshView = refreshView;
        refreshControl = (RefreshControl) this.refreshView;
        pullListener = (PullListener) this.refreshView;
        addView(refreshView, params);
    }

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        interpolator = new DecelerateInterpolator(DECELERATE_INTERPOLATION_FACTOR);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Default indicator height is 80dp and default threshold 50dp; at density 2 that is 160 px
        // and 100 px. Once the indicator has been laid out, onLayout raises the threshold to 160
        // px.
        refreshHeight = (int) (80 * metrics.density);
        refreshTargetOffset = 50 * metrics.density;
        parentHelper = new NestedScrollingParentHelper(this);
        childHelper = new NestedScrollingChildHelper(this);
        // Lets this ViewGroup take part in drawing and animation passes.
        setWillNotDraw(false);
        createRefreshView();
        setNestedScrollingEnabled(true);
        // Turns on getChildDrawingOrder so the indicator can be drawn over the content.
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's fields are
     * initialized. The view it creates must implement both interfaces.
     */
    protected void createRefreshView() {
        refreshView = new RefreshView(getContext());
        if (refreshView instanceof RefreshControl) {
            refreshControl = (RefreshControl) refreshView;
        } else {
            throw new ClassCastException("the refreshView must implement the interface RefreshControl");
        }

        if (refreshView instanceof PullListener) {
            pullListener = (PullListener) refreshView;
        } else {
            throw new ClassCastException("the refreshView must implement the interface PullListener");
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, refreshHeight);
        addView(refreshView, params);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setAnimateDuration(int duration) {
        animateDuration = duration;
    }

    public void setRefreshTargetOffset(float refreshTargetOffset) {
        this.refreshTargetOffset = refreshTargetOffset;
        requestLayout();
    }

    /**
     * Draws the indicator last. For 3 children with the indicator at index 0, drawing order is 1,
     * 2, 0: slot 2 returns the indicator and slots at or after its index shift up by one.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (refreshChildIndex < 0) return i;
        if (i == childCount - 1) {
            return refreshChildIndex;
        }
        if (i >= refreshChildIndex) {
            return i + 1;
        }
        return i;
    }

    // NestedScrollingParent
    private final NestedScrollingParentHelper parentHelper;

    /**
     * Accepts vertical nested scrolls only, and opens a matching nested scroll with this layout's
     * own parent so leftovers can pass upward.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (isEnabled() && (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0) {
            startNestedScroll(nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL);
            return true;
        }
        return false;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        // Each new nested gesture starts from zero pull.
        overscrollDistance = 0;
    }

    /**
     * When the content scrolls back up while the indicator is showing, the pull is shrunk first.
     * For example, overscroll 30 and dy 10 gives overscroll 20, with 10 consumed.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dy > 0 && overscrollDistance > 0) {
            if (dy > overscrollDistance) {
                consumed[1] = dy - (int) overscrollDistance;
                overscrollDistance = 0;
            } else {
                overscrollDistance -= dy;
                consumed[1] = dy;
            }
            moveSpinner(overscrollDistance);
        }

        // The shared array receives what the outer parent consumed, and that amount is added to
        // what this layout consumed.
        final int[] parentConsumed = nestedOffset;
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null)) {
            consumed[0] += parentConsumed[0];
            consumed[1] += parentConsumed[1];
        }
    }

    /**
     * Flings are never consumed, so the child flings normally.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    /**
     * The end of a nested drag is the release point: finishSpinner compares the accumulated pull
     * with the threshold.
     */
    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
        if (overscrollDistance > 0) {
            finishSpinner(overscrollDistance);
            overscrollDistance = 0;
        }
        stopNestedScroll();
    }

    @Override
    public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed) {
        // Negative unconsumed dy means the child is already at its top and the finger keeps
        // pulling down, so that distance grows the pull.
        if (dyUnconsumed < 0) {
            // Dragging
            overscrollDistance += Math.abs(dyUnconsumed);
            moveSpinner(overscrollDistance);
        }
        // Now let our nested parent consume the leftovers
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, null);
    }

    // NestedScrollingChild
    private final NestedScrollingChildHelper childHelper;
    private final int[] nestedOffset = new int[2];

    /**
     * The NestedScrollingChild methods all delegate to childHelper, which talks to this layout's
     * own nested-scrolling parent.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * The target fills the padded area. The indicator is centred horizontally and placed above the
     * top so that, at the refreshing scroll position, it sits centred in the revealed gap.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        findTargetView();
        if (targetView == null) {
            return;
        }
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int paddingTop = getPaddingTop();
        final int paddingLeft = getPaddingLeft();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        targetView.layout(paddingLeft, paddingTop, paddingLeft + childWidth, paddingTop + childHeight);
        // when the refreshTargetOffset less then height of refreshView, init it.
        if (refreshTargetOffset < refreshView.getHeight()) {
            refreshTargetOffset = refreshView.getHeight();
        }
        final float tmpTotalDrag = refreshTargetOffset;
        // This equals -(T + h) / 2. With T = 200 and h = 160 the indicator spans -180 to -20, so
        // scrolling to -200 centres it in the 200 px gap.
        int targetTop = (int) -(tmpTotalDrag - (tmpTotalDrag - refreshView.getMeasuredHeight()) / 2);
        refreshView.layout((width / 2 - refreshView.getMeasuredWidth() / 2), targetTop,
                (width / 2 + refreshView.getMeasuredWidth() / 2), targetTop + refreshView.getMeasuredHeight());
    }

    /**
     * The indicator's LayoutParams height is used directly as an EXACTLY size, so it must be a
     * pixel value rather than MATCH_PARENT or WRAP_CONTENT.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        findTargetView();
        if (targetView == null) {
            return;
        }

        targetView.measure(MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY));
        refreshView.measure(MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        refreshView.getLayoutParams().height, MeasureSpec.EXACTLY));
        // The indicator's index is found again on every measure, because bringToFront in
        // scrollAndNotify moves it to the end of the child list.
        refreshChildIndex = INVALID_INDEX;
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child == refreshView) {
                refreshChildIndex = index;
                break;
            }
        }
    }

    /**
     * Cleared on ACTION_DOWN in onTouchEvent; while set, both touch handlers decline the gesture.
     */
    private boolean touchDisabled;

    /**
     * Takes the gesture only once handleDrag has seen a downward move beyond the touch slop. Until
     * then the target keeps its touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        findTargetView();
        if (targetView == null) {
            return false;
        }
        // While refreshing, every event is intercepted, so the content cannot be touched.
        if (refreshing) return true;
        // A target, or any of its descendants, that can still scroll up gets the touch, so a pull
        // starts only at the top.
        if (!isEnabled() || touchDisabled || canChildScrollUp(targetView)) {
            // Fail fast if we're not in a state where a swipe is possible
            return false;
        }
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                // Moves nothing; it refreshes scrollOffset and reports the current position to the
                // indicator.
                scrollAndNotify(0, 0);
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isBeingDragged = false;
                final float initialDownY = getPointerY(ev, activePointerId);
                // A value of -1 means the pointer id is not in this event.
                if (initialDownY == -1) {
                    return false;
                }
                this.initialDownY = initialDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER) {
                    return false;
                }
                final float y = getPointerY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                // Only marks the drag start; the indicator moves in onTouchEvent once the gesture
                // is taken.
                handleDrag(y);
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = INVALID_POINTER;
                break;
        }

        return isBeingDragged;
    }

    /**
     * Handles the gesture after interception: each move sets the indicator position from the
     * halved distance below dragStartY, and lifting or cancelling decides between refresh and
     * reset.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        findTargetView();
        if (targetView == null) {
            return false;
        }
        if (refreshing) return true;
        // Disabled touch is lifted at the start of each new gesture.
        if (touchDisabled && ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDisabled = false;
        }
        if (!isEnabled() || touchDisabled || canChildScrollUp(targetView)) {
            // Fail fast if we're not in a state where a swipe is possible
            return false;
        }

        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:

                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isBeingDragged = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == INVALID_POINTER) {
                    return false;
                }

                final float y = getPointerY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                // With DRAG_RATE 0.5, a finger 100 px below dragStartY gives moveSpinner(50).
                final float yDiff = (y - dragStartY) * DRAG_RATE;
                if (isBeingDragged) {
                    if (yDiff > 0) {
                        moveSpinner(yDiff);
                    } else {
                        // Above the start point the indicator is not moved and keeps its last
                        // position.
                        return false;
                    }
                } else {
                    handleDrag(y);
                }
                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                // The newest finger takes over tracking; dragStartY is not changed.
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // UP and CANCEL are treated alike, so a cancelled gesture past the threshold still
                // starts a refresh.
                if (activePointerId == INVALID_POINTER) {
                    return false;
                }
                final float y = getPointerY(ev, activePointerId);
                if (y == -1) {
                    isBeingDragged = false;
                    activePointerId = INVALID_POINTER;
                    return false;
                }
                if (!isBeingDragged) {
                    return false;
                }
                final float yDiff = (y - dragStartY) * DRAG_RATE;
                isBeingDragged = false;
                activePointerId = INVALID_POINTER;
                // Receives the halved distance, matching what moveSpinner showed.
                finishSpinner(yDiff);
                return false;
            }
        }
        return true;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    /**
     * Starting from code goes to the refreshing position without notifying the listener. Passing
     * false animates back to the top. Passing true while already refreshing runs
     * setRefreshingInternal, which re-animates to the refreshing position.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && this.refreshing != refreshing) {
            this.refreshing = refreshing;
            // Syncs scrollOffset before it is used as the animation start.
            scrollAndNotify(0, 0);
            notifyOnEnd = false;
            animateToRefreshPosition(-scrollOffset, refreshAnimListener);
        } else {
            setRefreshingInternal(refreshing, false);
        }
    }

    private void setRefreshingInternal(boolean refreshing, boolean notify) {
        // Exceptions are printed and swallowed; by then the refreshing flag has already been
        // updated.
        try {
            notifyOnEnd = notify;
            if (refreshing) {
                // start to refresh.
                this.refreshing = refreshing;
                animateToRefreshPosition(-scrollOffset, refreshAnimListener);
            } else {
                // end refresh.
                this.refreshing = refreshing;
                animateToStart(-scrollOffset, resetAnimListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a drag once the finger is more than touchSlop below the down point. With a slop of
     * 16, a down at 200 and a move to 220, dragStartY becomes 220, so the pull is measured from
     * there.
     */
    private void handleDrag(final float y) {
        final float yDiff = y - initialDownY;
        if (!isBeingDragged && yDiff > touchSlop) {
            dragStartY = initialDownY + yDiff;
            isBeingDragged = true;
        }
    }

    // the anim which refreshLayout reset scroll state.
    private final Animation resetAnim = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame sets an absolute position: scrolling by -scrollOffset - targetTop leaves
            // getScrollY at -targetTop. The Transformation is left unchanged, so only the scroll
            // moves.
            int targetTop = (int) (fromOffset + (0 - fromOffset)
                    * interpolatedTime);
            scrollAndNotify(0, -scrollOffset - targetTop);
        }
    };

    // the anim which scrolls refreshLayout to the refreshing position.
    private final Animation scrollToRefreshAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // From 40 px towards a 160 px threshold, an interpolated time of 0.5 gives 100, so
            // scrollY becomes -100.
            int refreshOffset = (int) refreshTargetOffset;
            int targetTop = (int) (fromOffset + (refreshOffset - fromOffset)
                    * interpolatedTime);
            scrollAndNotify(0, -scrollOffset - targetTop);
        }
    };

    private void animateToStart(int from, Animation.AnimationListener listener) {
        // Scrolling of a D_LinearLayoutManager target is restored as the layout returns to the
        // top.
        if (targetView != null && targetView instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) targetView).getLayoutManager();
            if (layoutManager instanceof D_LinearLayoutManager) {
                ((D_LinearLayoutManager) layoutManager).setVerticalScrollEnabled(true);
            }
        }
        fromOffset = from;
        resetAnim.reset();
        resetAnim.setDuration(animateDuration);
        resetAnim.setInterpolator(interpolator);
        if (listener != null) {
            resetAnim.setAnimationListener(listener);
        }

        // Cancels whichever of the two animations is still running. The listener is set only when
        // non-null and stays on the shared Animation for later runs.
        clearAnimation();
        startAnimation(resetAnim);
    }

    private void animateToRefreshPosition(int from, Animation.AnimationListener listener) {
        if (targetView != null && targetView instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) targetView).getLayoutManager();
            if (layoutManager instanceof D_LinearLayoutManager) {
                ((D_LinearLayoutManager) layoutManager).setVerticalScrollEnabled(false);
            }
        }
        fromOffset = from;
        scrollToRefreshAnim.reset();
        scrollToRefreshAnim.setDuration(animateDuration);
        scrollToRefreshAnim.setInterpolator(interpolator);
        if (listener != null) {
            scrollToRefreshAnim.setAnimationListener(listener);
        }
        clearAnimation();
        startAnimation(scrollToRefreshAnim);
    }

    /*
    * move view which when dragging
    */
    private void moveSpinner(final float overscrollTop) {
        // The damped pull target. For a 160 px threshold T: a pull of 80 gives 80 (the pull tracks
        // one-for-one up to T); a pull of 320 gives 160 + 120 = 280. The curve peaks at 2T for a
        // pull of 3T, and the extra is capped at 2.5T beyond the threshold.
        final float originalDragPercent = Math.min(1f, Math.abs(overscrollTop / refreshTargetOffset));
        final float slingshotDist = refreshTargetOffset;
        final float extraOS = Math.abs(overscrollTop) - refreshTargetOffset;
        final double tensionSlingshotPercent = Math.max(0, Math.min(extraOS, slingshotDist * 2.5f) / slingshotDist) / 4;
        final float extraMove = (float) (tensionSlingshotPercent - Math.pow(tensionSlingshotPercent, 2)) * 2f * slingshotDist * 2f;
        final int targetY = (int) ((slingshotDist * originalDragPercent) + extraMove);

        pullListener.onPullProgress(targetY);
        if (refreshView.getVisibility() != View.VISIBLE) {
            refreshView.setVisibility(View.VISIBLE);
        }
        // The threshold test uses the undamped distance, the same value finishSpinner checks on
        // release.
        if (overscrollTop > refreshTargetOffset && !reachedTrigger) {
            reachedTrigger = true;
            refreshControl.onStop();
        } else if (overscrollTop <= refreshTargetOffset && reachedTrigger) {
            reachedTrigger = false;
            refreshControl.onClear();
        }
        // Scrolls so that getScrollY becomes -targetY, using the same absolute-position step as
        // the animations.
        scrollAndNotify(0, -scrollOffset - targetY);
    }

    private void finishSpinner(float overscrollTop) {
        // A pull exactly at the threshold resets rather than refreshes.
        if (overscrollTop > refreshTargetOffset) {
            setRefreshingInternal(true, true /* notify */);
        } else {
            refreshing = false;
            animateToStart(-scrollOffset, resetAnimListener);
        }
    }

    private final Animation.AnimationListener refreshAnimListener =
            new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The indicator switches to its loading state as soon as the move to the
                    // refreshing position starts.
                    refreshControl.onLoading();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Fires only for a refresh started by the user's release, after the layout has
                    // settled at the refreshing position.
                    if (notifyOnEnd) {
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }
                }
            };
    private final Animation.AnimationListener resetAnimListener =
            new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The indicator resets only after the layout is back at the top.
                    refreshControl.onReset();
                }
            };

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        // When the tracked finger lifts, tracking moves to another pointer: index 1 if the lifting
        // one was at index 0, otherwise index 0.
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    /**
     * bringToFront keeps the indicator last in the child list so it draws over the content.
     * onScroll receives the revealed pixels and their fraction of the threshold; scrollY -80 with
     * T = 160 gives onScroll(80, 0.5).
     */
    private void scrollAndNotify(int dx, int dy) {
        // ensure the refreshView drawing on the top.
        refreshView.bringToFront();
        scrollBy(dx, dy);
        scrollOffset = getScrollY();
        refreshControl.onScroll(-scrollOffset, (-scrollOffset) / refreshTargetOffset);
    }

    /*
    * get the pointer's y from the ev.
    */
    private float getPointerY(MotionEvent ev, int pointerId) {
        // Returns -1 when the pointer id is not in this event; callers treat -1 as a missing
        // pointer.
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (pointerIndex < 0) {
            return -1;
        }
        return MotionEventCompat.getY(ev, pointerIndex);
    }


    /*
    * just detect the target view can scroll up
    */
    public boolean canChildScrollUp(View targetView) {
        // Checks recursively, so any descendant that can scroll up, or has a positive scrollY,
        // blocks the pull. Below Ice Cream Sandwich, an AbsListView is checked through its first
        // visible position and first child's top.
        if (targetView == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            if (targetView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) targetView;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            }
        }
        if (targetView instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) targetView;
            int count = viewGroup.getChildCount();
            for (int index = 0; index < count; index++) {
                final View child = viewGroup.getChildAt(index);
                if (canChildScrollUp(child)) {
                    return true;
                }
            }
        }
        return ViewCompat.canScrollVertically(targetView, -1) || targetView.getScrollY() > 0;
    }

    /*
    * find the first child other than the refreshView, which will be set as the targetView.
    */
    private void findTargetView() {
        // Keeps the current target while it is still a child; otherwise it takes the first child
        // that is not the indicator.
        if (hasTargetView()) return;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (!child.equals(refreshView)) {
                targetView = child;
                break;
            }
        }
    }

    public boolean hasTargetView() {
        // False when targetView is null, because no child is null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (targetView == child) {
                return true;
            }
        }
        return false;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }
}
