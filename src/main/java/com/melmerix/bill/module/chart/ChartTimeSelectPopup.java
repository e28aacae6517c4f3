/*
 * Shows a drop-down popup for picking a chart period and reports the choice through
 * DateSelectListener. The popup holds a ViewPager with one month grid per year and opens on the
 * newest year; tapping a month closes the popup and reports that year and month. Another button
 * closes the popup and opens a UICustomMonthPicker dialog, whose confirm reports a start and an
 * end date.
 */
package com.melmerix.bill.module.chart;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmerix.base.util.ScreenUtil;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.starts.view.datepicker.OnPickerSelectListener;

import java.util.ArrayList;
import java.util.List;

public class ChartTimeSelectPopup {

    /**
     * Holds the picker most recently opened; each showMonthPicker call replaces it, and the select
     * callback reads whichever picker is stored here when it runs.
     */
    private static UICustomMonthPicker picker;

    /**
     * Anchors the popup below the given view, at full screen width and content height. The same
     * listener receives both grid picks and custom ranges.
     */
    public static void showTimeSelectPopup(final View view, final DateSelectListener listener) {
        final PopupWindow win = new PopupWindow();
        win.setWidth(ScreenUtil.screenWidth);
        win.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setFocusable(true);
        win.setBackgroundDrawable(new BitmapDrawable());
        win.setOutsideTouchable(true);

        View parent = LayoutInflater.from(view.getContext()).inflate(R.layout.layout_chart_time_select, null);
        ViewPager pager = (ViewPager) parent.findViewById(R.id.viewpager);
        YearPagerAdapter adapter = new YearPagerAdapter(pager, win, listener);
        pager.setAdapter(adapter);
        // Opens on the last page, the newest year, with no scroll animation; with 2024 as the
        // current year that is page 23 of 24.
        pager.setCurrentItem(adapter.getCount() - 1, false);
        parent.findViewById(R.id.zidingyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                win.dismiss();
                showMonthPicker(v, listener);
            }
        });
        win.setContentView(parent);
        win.showAsDropDown(view);

    }

    /**
     * The num argument from the picker is ignored; all six values are read back from the wheels as
     * text and parsed, so a two-digit month such as "03" becomes 3.
     */
    private static void showMonthPicker(View view, final DateSelectListener listener) {
        picker = new UICustomMonthPicker(view.getContext());
        picker.show();

        picker.setOnPickerSelectListener(new OnPickerSelectListener() {
            @Override
            public void onPickerSelect(View view, int num) {
                int leftYear = Integer.parseInt(picker.getYear());
                int leftMonth = Integer.parseInt(picker.getMonth());
                int leftDay = Integer.parseInt(picker.getDay());
                int rightYear = Integer.parseInt(picker.getYear2());
                int rightMonth = Integer.parseInt(picker.getMonth2());
                int rightDay = Integer.parseInt(picker.getDay2());
                listener.onDatesSelected(leftYear, leftMonth, leftDay, rightYear, rightMonth, rightDay);
            }
        });
    }

    public interface DateSelectListener {
        /**
         * Here month is the grid position and counts from 0 (0 is January), while months passed to
         * onDatesSelected come from wheel text and count from 1.
         */
        void onYearMonthSelected(int year, int month);

        void onDatesSelected(int leftYear, int leftMonth, int leftDay, int rightYear, int rightMonth, int rightDay);
    }


    /**
     * Fills a year's 4-column grid with 12 cells. The year is not stored here; it is read from the
     * grid's view id, which YearPagerAdapter sets to the year, so id 2024 and position 0 show
     * 2024年1月.
     */
    private static class MonthGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_pop_layout_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(parent.getId() + "年" + (position + 1) + "月");
            return convertView;
        }
    }

    private static class YearPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private int baseYear = 2000;
        private ViewPager pager;
        List<View> pages;

        public YearPagerAdapter(ViewPager pager, final PopupWindow win, final DateSelectListener listener) {
            this.pager = pager;
            pages = new ArrayList<>();
            int currentYear = AppContext.year;
            // One grid per year from baseYear + 1 up to the current year: with AppContext.year at
            // 2024, yearrange is 24 and the ids run from 2001 to 2024. A current year of 2000 or
            // earlier makes no pages.
            int yearrange = currentYear - baseYear;
            for (int i = 0; i < yearrange; i++) {
                GridView grid = new GridView(pager.getContext());
                grid.setNumColumns(4);
                grid.setAdapter(new MonthGridAdapter());
                grid.setId(baseYear + i + 1);
                pages.add(grid);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        win.dismiss();
                        // Reports the grid id as the year and the tapped position, 0 to 11, as the
                        // month.
                        listener.onYearMonthSelected(parent.getId(), position);
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }

        /**
         * Only detaches the view; the grid stays in pages and is attached again when the page
         * returns.
         */
        @Override
        public void destroyItem(View container, int position, Object objects) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    }

}
