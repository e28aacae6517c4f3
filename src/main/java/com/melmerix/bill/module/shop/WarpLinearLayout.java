/*
 * Wraps its children into rows. onMeasure and onLayout walk the visible children with the same
 * rule and a 10 dp gap between children and rows. onMeasure adds up row heights for the height it
 * asks for, and onLayout places children with the sizes onMeasure stored, so layout needs a
 * measure first.
 */
package com.melmerix.bill.module.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melmerix.base.util.DensityUtil;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 */
public class WarpLinearLayout extends ViewGroup {
    private final int spacing = DensityUtil.dp2px(10);

    public WarpLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // x > 0 keeps a child wider than the row from leaving an empty row above it. With
            // maxWidth 300 and widths 120 and 200, x is 130 after the first, and 130+200 > 300, so
            // the second starts row two.
            if (x > 0 && x + w > maxWidth) {    // 换行
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // Width is always the spec size; height is resolved against the spec, so an exact or
        // at-most parent can cut it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
