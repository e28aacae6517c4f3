/*
 * Shows star-sign fortunes in a StarDetailView, with a title that opens a drop-down for choosing
 * among six periods. The chosen period index is kept in a static field, so every instance shares
 * it, and SpHelper saves it on each change. onCreate restores the index before setupViews applies
 * it to the view and the title. A stored key, if present, selects the sign at start-up, and on
 * first launch the activity also opens ChooseStarActivity, whose result sets the sign. The back
 * button and the title share one click listener, which tells them apart by identity.
 */
package com.melmerix.bill.module.stars;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.starts.activity.ChooseStarActivity;
import com.melmerix.starts.activity.ui.StarDetailView;
import com.melmerix.starts.click.DebouncedClickListener;
import com.melmerix.starts.prefs.SpHelper;
import com.umeng.analytics.MobclickAgent;

/**
 * 星座详情
 */

public class StarDetailActivity extends BaseSwipeBackActivity {

    //index 0:今日运势 1:明日运势 2:本周运势 3:下周运势 4:本月运势 5:本年运势
    public static int selectedIndex = 0;
    /**
     * The value stored under this key only marks that the first-launch sign picker has already
     * been opened.
     */
    private static String firstStarKey = "FIRST_STAR_KEY";

    private StarDetailView starDetailView;
    private PopupWindow popupWindow;
    private ImageView backButton;
    private TextView titleView;
    private FrameLayout moreItemLayout;
    private String moreItemType = "0";
    private ToolbarClickListener clickListener = new ToolbarClickListener();
    private static final String[] fortuneTitles = new String[]{"今日运势", "明日运势", "本周运势", "下周运势", "本月运势", "本年运势",};

    private class ToolbarClickListener extends DebouncedClickListener {
        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == titleView) {
                showSelectorPopup();
            }
        }
    }

    private void findViews() {
        // Overwrites the "0" default and is null when the starting intent has no such extra.
        moreItemType = getIntent().getStringExtra("more_item_type");
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        moreItemLayout = (FrameLayout) findViewById(R.id.layoutMoreItem);
    }

    private void setupViews() {
        starDetailView = new StarDetailView(this);
        String starKey = MoneyFormatter.getString("stars_key");
        // Skips both an empty value and the literal text "null", leaving the key unset.
        if (!TextUtils.isEmpty(starKey) && !"null".equals(starKey)) {
            starDetailView.setKey(starKey);
        }
        moreItemLayout.addView(starDetailView);

        Drawable pullDown = getResources().getDrawable(R.drawable.arrow_pull_down);
        pullDown.setBounds(0, 0, DensityUtil.dp2px(15), DensityUtil.dp2px(15));
        titleView.setCompoundDrawablePadding(DensityUtil.dp2px(5));
        titleView.setCompoundDrawables(null, null, pullDown, null);
        titleView.setOnClickListener(clickListener);

        // Applies the index restored in onCreate. This also saves it again and sets the title
        // text.
        setSelectedIndex(selectedIndex);
    }

    /**
     * index must be within 0..5 to match fortuneTitles. A larger stored value would throw at the
     * title lookup, after it had already been saved.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        SpHelper.putString(this, "STAR_SELECT_INDEX", selectedIndex + "");
        starDetailView.setCurrentContent(selectedIndex);
        titleView.setText(fortuneTitles[selectedIndex]);
    }

    public void bindBackButton() {
        backButton.setOnClickListener(clickListener);
    }

    public void showSelectorPopup() {
        // The window is built once and reused. Only its content is rebuilt on each show, so the
        // check mark follows the current selection.
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            popupWindow.setWidth(ScreenUtil.screenWidth);
            popupWindow.setHeight(DensityUtil.dp2px(300));
            popupWindow.setFocusable(true);
            // The background drawable together with outside-touchable lets touches outside the
            // popup dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
        }
        LinearLayout containerLayout = new LinearLayout(this);
        // All rows share one params object, and six rows of 50 dp fill the 300 dp window height.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(50));
        containerLayout.setBackgroundColor(Color.WHITE);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        Drawable checkDrawable = getResources().getDrawable(R.drawable.dui);
        checkDrawable.setBounds(0, 0, DensityUtil.dp2px(18), DensityUtil.dp2px(18));
        for (int i = 0; i < fortuneTitles.length; i++) {
            // This local variable shadows the titleView field. The showAsDropDown call after the
            // loop uses the field, which is the toolbar title.
            final TextView titleView = new TextView(this);
            titleView.setTextColor(0xff666666);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleView.setText(fortuneTitles[i]);
            // The row id is its index, which the click handler reads back to select that period.
            titleView.setId(i);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(v.getId());
                    popupWindow.dismiss();
                }
            });
            titleView.setGravity(Gravity.CENTER_VERTICAL);

            // The selected row's 50 dp padding, plus the 18 dp check and 10 dp gap, reaches 78 dp,
            // the same text start as the other rows.
            if (i == selectedIndex) {
                titleView.setCompoundDrawablePadding(DensityUtil.dp2px(10));
                titleView.setCompoundDrawables(checkDrawable, null, null, null);
                titleView.setPadding(DensityUtil.dp2px(50), 0, 0, 0);
            } else {
                titleView.setPadding(DensityUtil.dp2px(78), 0, 0, 0);
            }

            Drawable bgDrawable = new ColorDrawable(Color.WHITE);
            Drawable bgPressedDrawable = new ColorDrawable(0xffeeeeee);
            titleView.setBackgroundDrawable(DrawableUtil.createStateDrawable(bgDrawable, bgPressedDrawable));
            containerLayout.addView(titleView, containerParams);
        }
        popupWindow.setContentView(containerLayout);
        popupWindow.showAsDropDown(titleView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20000 is the request code onCreate uses for the first-launch picker. If the star extra
        // is missing, sign 0 is selected.
        if (requestCode == 20000 && resultCode == RESULT_OK) {
            int selectStar = data.getIntExtra("star", 0);
            starDetailView.setSelectStar(selectStar);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_detail);
        // Restores the period before setupViews applies it. A non-numeric saved value would make
        // parseInt throw.
        String selectStarIndex = SpHelper.getString(this, "STAR_SELECT_INDEX");
        if (!TextUtils.isEmpty(selectStarIndex)) {
            selectedIndex = Integer.parseInt(selectStarIndex);
        }
        findViews();
        setupViews();
        bindBackButton();
        MobclickAgent.onEvent(this, "star_main");
        // An empty value means the picker has never been opened. The flag is written before the
        // picker starts, so it opens only once.
        String firstKey = MoneyFormatter.getString(firstStarKey);
        if (TextUtils.isEmpty(firstKey)) {
            MoneyFormatter.setPreference(firstStarKey, "true");
            Intent intent = new Intent();
            intent.setClass(this, ChooseStarActivity.class);
            startActivityForResult(intent, 20000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
