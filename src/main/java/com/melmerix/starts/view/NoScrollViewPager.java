/*
 * ViewPager that sets its height from the page at currentPosition rather than from its tallest
 * child. Callers register each page's view with setObjectForPosition. onMeasure measures that view
 * with unlimited height and gives the pager exactly that height, and setCurrentItem records the
 * position before switching pages.
 */
package com.melmerix.starts.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class NoScrollViewPager extends ViewPager {
	private int currentHeight = 0;
	/**
	 * Page views keyed by position; registering the same position again replaces its view.
	 */
	private HashMap<Integer, View> viewsByPosition = new LinkedHashMap<Integer, View>();
	/**
	 * currentPosition follows setCurrentItem, so the height follows the shown page.
	 */
	private int currentPosition = 0;

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollViewPager(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size check assumes positions are registered as 0 to n-1 with no gaps, so get finds a
		// view. Until enough views exist, the last measured height is reused, starting at 0.
		if (viewsByPosition.size() > currentPosition) {
			View mChildView = viewsByPosition.get(currentPosition);
			mChildView.measure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			currentHeight = mChildView.getMeasuredHeight();
		}
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight,
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, false);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		currentPosition = item;
		super.setCurrentItem(item, smoothScroll);
	}

	public void setObjectForPosition(View view, int position) {
		viewsByPosition.put(position, view);
	}

}
