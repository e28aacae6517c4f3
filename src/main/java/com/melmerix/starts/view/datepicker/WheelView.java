package com.melmerix.starts.view.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.melmerix.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items. The current item sits in the middle between two lines, with
 * the label to its right, and its neighbours are drawn above and below in gray. A drag moves the
 * items with the finger and a fling keeps them going; either way the wheel comes to rest on a
 * whole item.
 */
public class WheelView extends View {

    /**
     * Rows the wheel asks for when its height is not fixed by the layout.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int VALUE_COLOR = 0xff333333;
    private static final int ITEM_COLOR = 0xffaaaaaa;
    private static final int LINE_COLOR = 0xffdddddd;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private String label;
    /**
     * How far the items are drawn below their resting place, always less than one item each way.
     */
    private int scrollOffset;
    private int itemHeight;
    private int lastTouchY;
    private int lastScrollerY;
    private boolean scrolling;
    private Paint itemPaint;
    private Paint valuePaint;
    private Paint labelPaint;
    private Paint linePaint;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * Called on every change of the current item, from a drag or fling as well as from
     * setCurrentItem. Values are item indices.
     */
    public interface OnWheelChangedListener {
        void onValueChanged(WheelView wheelView, int oldValue, int newValue);
    }

    /**
     * onScrollingStarted when the finger goes down on the wheel, onChanged when the wheel has come
     * to rest again.
     */
    public interface OnWheelScrollListener {
        void onScrollingStarted(WheelView wheelView);

        void onChanged(WheelView wheelView);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        itemHeight = DensityUtil.dp2px(40);
        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics));
        itemPaint.setColor(ITEM_COLOR);
        valuePaint = new Paint(itemPaint);
        valuePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics));
        valuePaint.setColor(VALUE_COLOR);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics));
        labelPaint.setColor(VALUE_COLOR);
        linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, density));
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // computeScroll feeds the scroller's movement to moveItems until it stops.
                lastScrollerY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                invalidate();
                return true;
            }
        });
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * The current item is kept, moved onto the last item if the new adapter is shorter, without
     * telling the changing listeners.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index past either end wraps on a cyclic wheel and is clamped otherwise. Ignored while the
     * wheel has no items.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
        scrollOffset = 0;
        changeItem(index);
        invalidate();
    }

    /**
     * A cyclic wheel goes on from the last item to the first and back.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * Drawn right of the current item, e.g. "年".
     */
    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    private int getItemsCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    private void changeItem(int index) {
        if (index != currentItem) {
            int oldValue = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onValueChanged(this, oldValue, index);
            }
        }
    }

    /**
     * Moves the items dy pixels down, changing the current item once per whole item passed. A
     * wheel that is not cyclic stops at its first and last item, which also ends a fling.
     */
    private void moveItems(int dy) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        scrollOffset += dy;
        int steps = scrollOffset / itemHeight;
        int item = currentItem - steps;
        scrollOffset -= steps * itemHeight;
        if (cyclic) {
            item = (item % count + count) % count;
        } else if (item < 0 || item == 0 && scrollOffset > 0) {
            item = 0;
            scrollOffset = 0;
            scroller.forceFinished(true);
        } else if (item > count - 1 || item == count - 1 && scrollOffset < 0) {
            item = count - 1;
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        changeItem(item);
        invalidate();
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Settles on the item nearest the middle, then tells the scrolling listeners.
     */
    private void finishScrolling() {
        if (scrollOffset > itemHeight / 2) {
            moveItems(itemHeight - scrollOffset);
        } else if (scrollOffset < -itemHeight / 2) {
            moveItems(-itemHeight - scrollOffset);
        }
        scrollOffset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onChanged(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrolling && scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            moveItems(y - lastScrollerY);
            lastScrollerY = y;
            if (scroller.isFinished()) {
                finishScrolling();
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = (int) event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                startScrolling();
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) event.getY();
                moveItems(y - lastTouchY);
                lastTouchY = y;
                break;
        }
        // The detector sees the ACTION_UP here and may start a fling, which then finishes in
        // computeScroll instead of now.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            finishScrolling();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxItemWidth = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String item = adapter.getItem(i);
            if (item != null) {
                maxItemWidth = Math.max(maxItemWidth, valuePaint.measureText(item));
            }
        }
        float labelWidth = label != null ? labelPaint.measureText(label) : 0;
        int width = (int) (maxItemWidth + 2 * labelWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Items are centred on the left of a label-wide gap, so value and label together sit in
        // the middle.
        float labelWidth = label != null ? labelPaint.measureText(label) : 0;
        float textX = (getWidth() - labelWidth) / 2;
        int rows = getHeight() / itemHeight / 2 + 1;
        for (int i = -rows; i <= rows; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String item = adapter.getItem(index);
            if (item == null) {
                continue;
            }
            int y = centerY + i * itemHeight + scrollOffset;
            Paint paint = Math.abs(y - centerY) <= itemHeight / 2 ? valuePaint : itemPaint;
            canvas.drawText(item, textX, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
        String value = adapter.getItem(currentItem);
        if (label != null && value != null) {
            float labelX = textX + valuePaint.measureText(value) / 2 + labelWidth / 4;
            canvas.drawText(label, labelX, centerY - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
        }
    }
}
