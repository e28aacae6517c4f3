/*
 * A bottom bar with four tab cells and a centre button, above a container that holds one content
 * view per tab. addTab adds each content view to the container hidden. selectTab shows the chosen
 * view, hides the rest, recolours the four icons and labels and notifies the TabSlideListener.
 * setParamters loads skin drawables and colours through SkinManager, sizes the bar from the
 * background image and redraws the current tab. It must run before any selection that changes the
 * tab, because selectTab reads the drawable arrays it fills.
 */
package com.melmerix.bill.view.tabview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.WriteBillActivity;
import com.zhy.changeskin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class TabView extends LinearLayout implements View.OnClickListener {

    private RelativeLayout layouts[];//4个tab
    private TextView textViews[];//4个文本
    private ImageView imageViews[];//4个图标

    /**
     * Starts at 0, so selectTab(0) does nothing until setParamters redraws the current index by
     * first setting this to -1.
     */
    private int currentIndex = 0;

    private int normalTextColor;
    private int selectedTextColor;

    private List<View> tabViews;
    private RelativeLayout container;
    private ImageView centerImage;

    private TabSlideListener slideListener;
    private Drawable[] normalDrawables;
    private Drawable[] selectedDrawables;
    private Drawable backgroundDrawable;
    private View bottomView;
    /**
     * Static, so it holds the bar height in pixels from the last setParamters call on any TabView.
     */
    public static int bottomHeight;

    public TabView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.main_tab_view, this);

        layouts = new RelativeLayout[4];
        imageViews = new ImageView[4];
        textViews = new TextView[4];
        for (int i = 0; i < 4; i++) {
            // Cells are looked up by resource name, so the inflated layout must define the ids
            // layout1 to layout4, img1 to img4 and text1 to text4.
            layouts[i] = (RelativeLayout) findViewById(getResources().getIdentifier("layout" + (i + 1), "id", getContext().getPackageName()));
            imageViews[i] = (ImageView) findViewById(getResources().getIdentifier("img" + (i + 1), "id", getContext().getPackageName()));
            textViews[i] = (TextView) findViewById(getResources().getIdentifier("text" + (i + 1), "id", getContext().getPackageName()));
            layouts[i].setOnClickListener(this);
            // The tag is the tab index that onClick passes to selectTab.
            layouts[i].setTag(i);
        }
        tabViews = new ArrayList<View>();
        container = (RelativeLayout) findViewById(R.id.container);
        bottomView = findViewById(R.id.bottom);
        centerImage = (ImageView) findViewById(R.id.imgCenter);
        // A state drawable swaps between the normal and pressed images of the centre button.
        centerImage.setBackgroundDrawable(DrawableUtil.createStateDrawable(getContext(), R.drawable.jiyibi_normal, R.drawable.jiyibi_click));
        centerImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context=getContext();
                // When both checks on that Utils class pass, its pay call runs first; the
                // bill-writing screen opens in either case.
                if(com.wp.hellodome.u.Utils.isOpenDialog && com.wp.hellodome.u.Utils.getBoolean(context)){
                    com.wp.hellodome.u.Utils.pay(context);
                }
                // The cast on the next line requires the view's context to be an Activity, and the
                // result returns there with request code 10002.
                Intent intent = new Intent(getContext(), WriteBillActivity.class);
                ((Activity) getContext()).startActivityForResult(intent, 10002);
            }
        });
    }

    /**
     * 切换到指定的tab
     */
    public void selectTab(int index) {
        // Reselecting the current tab does nothing. Otherwise index must be below tabViews.size()
        // and normalDrawables must already be set, or this throws.
        if (currentIndex != index) {
            for (int j = 0; j < tabViews.size(); j++) {
                tabViews.get(j).setVisibility(GONE);
            }
            tabViews.get(index).setVisibility(View.VISIBLE);
            if (slideListener != null) {
                slideListener.onTabSelected(index);
            }
            currentIndex = index;
            // The loop bound is normalDrawables.length, so selectedDrawables and the four image
            // and text views must have at least that many entries.
            for (int i = 0; i < normalDrawables.length; i++) {
                if (i == index) {
                    imageViews[i].setImageDrawable(selectedDrawables[i]);
                    textViews[i].setTextColor(selectedTextColor);
                } else {
                    imageViews[i].setImageDrawable(normalDrawables[i]);
                    textViews[i].setTextColor(normalTextColor);
                }
            }
        }
    }

    public void addTab(View v) {
        tabViews.add(v);
        container.addView(v);
        // A new tab starts hidden; only selectTab makes one visible.
        v.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        selectTab((Integer) (v.getTag()));
    }

    public void setIndex(int index) {
        selectTab(index);
    }

    /**
     * 根据皮肤资源名设置底部背景、tab图标和文字颜色
     */
    public void setParamters(String bgBottom, String[] normalDrawables, String[] selectedDrawables, String normalTextColor, String selectedTextColor) {
        // This array is sized from its own argument but filled for selectedDrawables.length
        // entries, so both name arrays must have the same length.
        this.normalDrawables = new Drawable[normalDrawables.length];
        for (int i = 0; i < selectedDrawables.length; i++) {
            this.normalDrawables[i] = SkinManager.getInstance().getResourceManager().getDrawableByName(normalDrawables[i]);
        }

        this.selectedDrawables = new Drawable[selectedDrawables.length];
        for (int i = 0; i < selectedDrawables.length; i++) {
            this.selectedDrawables[i] = SkinManager.getInstance().getResourceManager().getDrawableByName(selectedDrawables[i]);
        }

        backgroundDrawable = SkinManager.getInstance().getResourceManager().getDrawableByName(bgBottom);
        this.normalTextColor = SkinManager.getInstance().getResourceManager().getColor(normalTextColor);
        this.selectedTextColor = SkinManager.getInstance().getResourceManager().getColor(selectedTextColor);
        if (backgroundDrawable instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable) backgroundDrawable;
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            // Scales the image's height to the full screen width, keeping its aspect ratio, with a
            // 50 dp floor. Example: a 720×100 image on a 1080 px wide screen gives 100*1080/720 =
            // 150 px.
            int tempHeight = (h * ScreenUtil.screenWidth) / w;
            if (tempHeight < DensityUtil.dp2px(50.0F)) {
                tempHeight = DensityUtil.dp2px(50.0F);
            }

            bottomView.getLayoutParams().height = tempHeight;
        } else {
            // Backgrounds that are not bitmaps, null among them, get the 50 dp minimum height.
            int tempHeight = DensityUtil.dp2px(50.0F);
            bottomView.getLayoutParams().height = tempHeight;
        }
        bottomHeight = bottomView.getLayoutParams().height;
        // BillMainActivity.instance must already exist, since the new height is pushed to it here.
        BillMainActivity.instance.onTabBarHeightChanged(bottomHeight);
        requestLayout();
        bottomView.setBackgroundDrawable(backgroundDrawable);
        if (currentIndex == -1) selectTab(0);
        else {
            // Setting currentIndex to -1 gets past selectTab's same-index check, so the current
            // tab is redrawn with the new skin's icons and colours.
            int tempindex = currentIndex;
            currentIndex = -1;
            selectTab(tempindex);
        }
    }

    public void setSlideListener(TabSlideListener listener) {
        this.slideListener = listener;
    }


}
