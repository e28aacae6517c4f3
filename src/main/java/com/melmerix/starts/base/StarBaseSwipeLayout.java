/*
 * FrameLayout that lets its content be dragged right when a touch starts near its left edge, then
 * animates the content either back to zero or out by a full width. onLayout records the width and
 * an edge band of one tenth of it. onInterceptTouchEvent decides whether to take the gesture, and
 * onTouchEvent moves the content with scrollTo while dragging. On release, finishDrag picks a
 * target and hands it to the Scroller; computeScroll steps that animation and tells the listener
 * once the content has moved a full width. offsetX holds the current rightward shift and is shared
 * by all of these steps.
 */
package com.melmerix.starts.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Hierarchy:
 * <p/>
 * rootView
 * <p/>
 * contentView
 */
public class StarBaseSwipeLayout extends FrameLayout {

    /**
     * Drives the settle animation; while it runs, onTouchEvent swallows every event.
     */
    private Scroller scroller;

    private SlidePositionListener slideListener;

    /**
     * X of the last ACTION_DOWN; compared with minOffset to decide whether the gesture began
     * inside the edge band.
     */
    private float downX;

    /**
     * Width of the edge band in pixels; it stays 0 until the first layout with a non-zero width
     * sets it to a tenth of that width.
     */
    private int minOffset = 0;
    private int scrollX;
    /**
     * Current rightward shift of the content in pixels; the content is drawn at scroll position
     * -offsetX.
     */
    private float offsetX;
    private float downY = 0;
    private int dragState = 0; // 0 : NONE ; 1 : DRAGGING
    private int dragDirection; // 0 : NONE ; 1 : VERTICAL
    private int settleDuration = 500;
    private int viewWidth;

    private VelocityTracker velocityTracker;

    public StarBaseSwipeLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    /**
     * Picks the end position from the horizontal speed in pixels per second: faster than 600 to
     * the right goes to viewWidth, faster than 600 to the left goes to 0, and anything else uses
     * the half-width rule. For example, with width 1080, offsetX 700 and speed 200, 700 is not
     * below 540, so the target is 1080.
     */
    private void settleScroll() {
        int velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = (int) velocityTracker.getXVelocity();
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        scroller.abortAnimation();
        int x = 0;

        if (velocity > 600) {
            x = viewWidth;
        } else if (velocity < -600) {
            x = 0;
        } else {
            x = offsetX < viewWidth / 2 ? 0 : viewWidth;
        }

        scroller.startScroll((int) offsetX, 0, x, 0, settleDuration);
        // setFinalX replaces the end point given to startScroll, so the animation runs from
        // offsetX to x.
        scroller.setFinalX(x);
        // The redraw calls computeScroll, which advances the animation.
        postInvalidate();
    }

    /**
     * Only gestures that began inside the edge band settle; others leave offsetX unchanged. The
     * drag distance since ACTION_DOWN is added to offsetX: offsetX 0, downX 40 and release at 600
     * give 560.
     */
    private void finishDrag(MotionEvent event) {
        if (downX > minOffset) {
            return;
        }
        offsetX = offsetX + event.getX() - downX;
        settleScroll();
    }

    /**
     * On each frame it copies the animated position into offsetX, shifts the content by that
     * amount and requests another frame until the Scroller finishes.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            offsetX = scroller.getCurrX();
            // fully swiped out: notify the listener
            if (offsetX == scroller.getFinalX() && offsetX == viewWidth && slideListener != null) {
                slideListener.onSlidePosition(0);
            }
            // A negative scroll value moves the children right by offsetX pixels.
            scrollTo((int) -offsetX, 0);
            postInvalidate();
        }
    }

    public Scroller getScroller() {
        return scroller;
    }

    /**
     * Returns true to take the gesture from the children. Each event is added to the velocity
     * tracker first, except moves during an edge drag, which return early. A touch outside the
     * edge band uses FrameLayout's default. Inside the band the gesture is taken once dragState is
     * 1, which happens when a move turns mostly horizontal or when ACTION_DOWN lands while the
     * settle animation is still running.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = true;

        final int action = event.getAction();

        // handled dragging
        if (action == MotionEvent.ACTION_MOVE) {
            // Once a drag is active in the edge band, it keeps intercepting without further
            // bookkeeping.
            if (dragState != 0) {
                if (downX < minOffset) {
                    return true;
                }
            }
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // An unfinished settle animation counts as an active drag, so a new touch catches
                // the moving content.
                dragState = scroller.isFinished() ? 0 : 1;
                dragDirection = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragState = 0;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                finishDrag(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int lengthX = (int) Math.abs(downX - x);
                int lengthY = (int) Math.abs(downY - y);
                if (lengthX == 0 && lengthY == 0) {
                    return super.onInterceptTouchEvent(event);
                }

                // Moves under 10 px on both axes count as taps and are left to the children.
                if (lengthX < 10 && lengthY < 10) {
                    return super.onInterceptTouchEvent(event);
                }

                // A mostly vertical move marks the gesture as vertical, and it stays vertical for
                // the rest of the gesture, so later horizontal moves never start a drag.
                if (lengthX < lengthY || dragDirection == 1) {
                    if (dragDirection == 0) {
                        dragDirection = 1;
                    }
                    break;
                }

                if (dragState == 0) {
                    dragState = 1;
                }
                break;
        }

        // Outside the edge band FrameLayout decides; inside it the gesture is kept only while
        // dragging.
        if (downX > minOffset) {
            intercept = super.onInterceptTouchEvent(event);
        } else {
            if (dragState == 0) {
                intercept = false;
            }
        }
        return intercept;
    }

    /**
     * Records the width used for settle targets; the edge band is derived only once, for example
     * width 1080 gives minOffset 108.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();

        if (minOffset == 0) {
            minOffset = viewWidth / 10;
        }
    }

    /**
     * Handles events this layout has taken over. While the Scroller runs, every event is consumed
     * and ignored. Inside the edge band every event is consumed; outside it FrameLayout's default
     * result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (scroller.computeScrollOffset()) {
            return true;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                finishDrag(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (downX < minOffset) {
                    float x = event.getX();
                    // Content follows the finger: offsetX 0, downX 40 and the finger at 300 give
                    // scrollX -260, a 260 px shift to the right.
                    scrollX = -(int) (offsetX + x - downX);

                    // Clamped so the content never moves left of its resting place.
                    if (scrollX > 0) {
                        scrollX = 0;
                    }
                    scrollTo(scrollX, 0);
                }
                break;
        }

        if (downX > minOffset) {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setSlidePositionListener(SlidePositionListener slideLisetner) {
        this.slideListener = slideLisetner;
    }
}
