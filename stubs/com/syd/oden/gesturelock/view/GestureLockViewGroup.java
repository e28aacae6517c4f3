// Stand-in for the gesture lock library: a 3x3 grid of points joined by touch, checked against a stored password.
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syd.oden.gesturelock.view.listener.GestureEventListener;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;
import com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * With no stored password a gesture is drawn twice to set one (setting listener); with one stored,
 * each gesture is checked (event listener), and every {@code limit} wrong ones in a row are
 * reported (unmatched-exceed listener).
 */
public class GestureLockViewGroup extends View {

    private static final int NORMAL = 0xFFBBBBBB;
    private static final int SELECTED = 0xFF3F9FE0;
    private static final int WRONG = 0xFFE04040;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    private float radius;

    private final List<Integer> points = new ArrayList<Integer>();
    private float fingerX;
    private float fingerY;
    private boolean drawing;
    private boolean wrong;

    private String firstInput;
    private int unmatchedCount;
    private int unmatchedLimit;

    private GestureEventListener eventListener;
    private GesturePasswordSettingListener settingListener;
    private GestureUnmatchedExceedListener exceedListener;

    /**
     * The AttributeSet is passed only to View and never read here, so any layout attributes for
     * this view have no effect: the grid is always 3x3 and uses the fixed colors above.
     */
    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setGestureEventListener(GestureEventListener listener) {
        eventListener = listener;
    }

    public void setGesturePasswordSettingListener(GesturePasswordSettingListener listener) {
        settingListener = listener;
    }

    public void setGestureUnmatchedExceedListener(int limit, GestureUnmatchedExceedListener listener) {
        unmatchedLimit = limit;
        unmatchedCount = 0;
        exceedListener = listener;
    }

    /** Forgets the stored password and any half-set new one. */
    public void clearPassword() {
        GesturePasswordStore.clear(getContext());
        firstInput = null;
        unmatchedCount = 0;
    }

    /** Clears the drawn gesture from the grid. */
    public void resetView() {
        points.clear();
        drawing = false;
        wrong = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (280 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        float cell = Math.min(width, height) / 3f;
        float left = getPaddingLeft() + (width - cell * 3) / 2;
        float top = getPaddingTop() + (height - cell * 3) / 2;
        for (int i = 0; i < 9; i++) {
            centerX[i] = left + cell * (i % 3 + 0.5f);
            centerY[i] = top + cell * (i / 3 + 0.5f);
        }
        radius = cell * 0.3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = wrong ? WRONG : SELECTED;
        paint.setStrokeWidth(radius / 6);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i < points.size(); i++) {
            int a = points.get(i - 1);
            int b = points.get(i);
            canvas.drawLine(centerX[a], centerY[a], centerX[b], centerY[b], paint);
        }
        if (drawing && !points.isEmpty()) {
            int last = points.get(points.size() - 1);
            canvas.drawLine(centerX[last], centerY[last], fingerX, fingerY, paint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = points.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 10);
            paint.setColor(on ? color : NORMAL);
            canvas.drawCircle(centerX[i], centerY[i], radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX[i], centerY[i], radius / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetView();
                drawing = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                addPointUnderFinger();
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addPointUnderFinger();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    if (!points.isEmpty()) {
                        gestureFinished();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetView();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addPointUnderFinger() {
        for (int i = 0; i < 9; i++) {
            float dx = fingerX - centerX[i];
            float dy = fingerY - centerY[i];
            if (dx * dx + dy * dy <= radius * radius && !points.contains(i)) {
                points.add(i);
                return;
            }
        }
    }

    private void gestureFinished() {
        StringBuilder code = new StringBuilder();
        for (int p : points) {
            code.append(code.length() == 0 ? "" : ",").append(p);
        }
        String input = code.toString();
        String stored = GesturePasswordStore.read(getContext());
        if (stored != null) {
            checkPassword(stored, input);
        } else if (firstInput == null) {
            boolean accepted = settingListener == null || settingListener.onFirstInputComplete(points.size());
            wrong = !accepted;
            if (accepted) {
                firstInput = input;
            }
        } else if (firstInput.equals(input)) {
            firstInput = null;
            GesturePasswordStore.save(getContext(), input);
            if (settingListener != null) {
                settingListener.onSuccess();
            }
        } else {
            wrong = true;
            if (settingListener != null) {
                settingListener.onFail();
            }
        }
    }

    private void checkPassword(String stored, String input) {
        boolean matched = stored.equals(input);
        wrong = !matched;
        unmatchedCount = matched ? 0 : unmatchedCount + 1;
        if (eventListener != null) {
            eventListener.onGestureEvent(matched);
        }
        if (!matched && unmatchedLimit > 0 && unmatchedCount >= unmatchedLimit) {
            unmatchedCount = 0;
            if (exceedListener != null) {
                exceedListener.onUnmatchedExceedBoundary();
            }
        }
    }
}
