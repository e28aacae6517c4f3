/*
 * Lays its children side by side and pages between them horizontally, with page n at scrollX n *
 * width. onInterceptTouchEvent takes a gesture away from the children once it moves at least 3 dp
 * and mostly sideways. onTouchEvent then drags the content with the finger and, on release, picks
 * the next, previous or nearest page. snapToScreen animates there with a Scroller that
 * computeScroll advances frame by frame. All of these share currentScreen, which onMeasure also
 * reapplies, and a PageChangeListener, if set, is told of each page change.
 */
package com.melmerix.forum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.melmerix.base.listener.PageChangeListener;
import com.melmerix.base.util.DensityUtil;

public class MyScrollLayout extends ViewGroup {

    private Scroller scroller;

    private PageChangeListener pageListener;

    /**
     * Index of the page the view is on or is animating toward.
     */
    private int currentScreen;

    private int initScreen = 0;

    private float lastX;

    /**
     * 0 while the children own the gesture, 1 once this view claims it for paging.
     */
    private int touchState = 0;

    private VelocityTracker velocityTracker;

    /**
     * Set to 1 when a gesture first moves mostly vertically; after that the gesture can no longer
     * be claimed for paging.
     */
    private int lockDirection;

    private float downX;

    private float downY = 0;

    public MyScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public MyScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        currentScreen = initScreen;
        scroller = new Scroller(context);
    }

    /**
     * delta is lastX minus the new x, so a positive value means the finger moved left and the
     * content would move toward later pages.
     */
    private boolean canScroll(int delta)
    {
        if (getScrollX() <= 0 && delta < 0) return false; // 不能右滚
        if (getScrollX() >= (getChildCount() - 1) * getWidth() && delta > 0) return false; // 不能左滚
        return true;
    }

    public void snapToNearest()
    {
        int width = getWidth();
        // Rounds scrollX to the closest page. With width 1080, scrollX 1700 gives (1700 + 540) /
        // 1080 = 2, and scrollX 1500 gives 2040 / 1080 = 1.
        int snapCount = (getScrollX() + width / 2) / width;
        snapToScreen(snapCount);
    }

    public void snapToScreen(int whichScreen) {
        // Out-of-range pages are clamped, so page 7 with 3 children becomes page 2.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

        // If the view already sits exactly on that page, nothing happens, and the listener is not
        // called either.
        if (getScrollX() != (whichScreen * getWidth())) {
            final int delta = whichScreen * getWidth() - getScrollX();
            scroller.startScroll(getScrollX(), 0, delta, 0, 300);
            currentScreen = whichScreen;
            invalidate();
            if (pageListener != null){
                pageListener.onPageChange(currentScreen);
            }
        }
    }

    public void setPageListener(PageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void computeScroll() {
        // Scroller only computes positions; each frame moves to the current one and asks for
        // another draw until the 300 ms scroll ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Once paging has claimed a gesture, later moves go straight to onTouchEvent.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState != 0)) return true;

        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastX = x;
                downX = x;
                downY = y;
                // A touch while a snap is still animating is claimed at once, so the finger can
                // catch the moving page.
                touchState = scroller.isFinished() ? 0 : 1;
                lockDirection = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int xDiff = (int) Math.abs(downX - x);
                int yDiff = (int) Math.abs(downY - y);
                if (xDiff == 0 && yDiff == 0){
                    return false;
                }
                // Movements under 3 dp on both axes decide nothing yet.
                if (xDiff < DensityUtil.dp2px(3) && yDiff < DensityUtil.dp2px(3)){
                    return false;
                }
                // Moving 20 px sideways and 5 px down claims the gesture; moving 5 px sideways and
                // 20 px down locks it as vertical for the rest of the gesture.
                if (xDiff >= yDiff && lockDirection != 1){
                    if (touchState == 0){
                        touchState = 1;
                    }
                } else if (lockDirection == 0){
                    lockDirection = 1;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                touchState = 0;
                if (velocityTracker != null){
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        return (touchState != 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            int childLeft = 0;
            final int childCount = getChildCount();

            // Children are placed left to right at their measured widths; GONE children take no
            // space, so later pages shift left.
            for (int i = 0; i < childCount; i++) {
                final View childView = getChildAt(i);
                if (childView.getVisibility() != View.GONE) {
                    final int childWidth = childView.getMeasuredWidth();
                    childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
                    childLeft += childWidth;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeausreSpec, int heightMeausreSpec) {
        super.onMeasure(widthMeausreSpec, heightMeausreSpec);

        final int width = MeasureSpec.getSize(widthMeausreSpec);
        final int widthMode = MeasureSpec.getMode(widthMeausreSpec);

        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            // Each child gets the parent's own specs, so with an exact width every page is as wide
            // as this view.
            getChildAt(i).measure(widthMeausreSpec, heightMeausreSpec);
        }
        // Re-aligns to the current page after a size change or after setScreen.
        scrollTo(currentScreen * width, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int velocityX = 0;
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (velocityTracker == null){
                	velocityTracker = VelocityTracker.obtain();
                	velocityTracker.addMovement(event);
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = x;
                downX = x;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (canScroll((int)(lastX - x))){
                    if (velocityTracker != null){
                        velocityTracker.addMovement(event);
                    }
                    lastX = x;
                    // The offset is measured from the down point, so the page follows the finger
                    // from where the drag started.
                    scrollTo((int)(downX - x) + currentScreen * getWidth(), 0);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (velocityTracker != null){
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                }

                // Velocity is in px per second: faster than 300 to the right goes back a page,
                // faster than 300 to the left goes forward, and anything slower snaps to the
                // closest page.
                if (velocityX > 300 && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                } else if (velocityX < -300 && currentScreen < getChildCount() - 1){
                    snapToScreen(currentScreen + 1);
                } else {
                    snapToNearest();
                }

                if (velocityTracker != null){
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        return true;
    }
    
    /**
     * Sets the page without scrolling or calling the listener; onMeasure scrolls to it on the next
     * measure pass.
     */
    public void setScreen(int newScreen) {
         this.currentScreen = newScreen;
    }

}
