/*
 * ViewPager whose one-argument setCurrentItem jumps straight to the page without smooth scrolling;
 * the two-argument form passes the caller's choice through unchanged.
 */
package com.melmerix.starts.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CustomViewPager extends ViewPager {
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomViewPager(Context context) {
		super(context);
	}
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item, false);
	}
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

}
