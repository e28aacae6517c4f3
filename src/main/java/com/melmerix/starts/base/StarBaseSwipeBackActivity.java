/*
 * Base activity that lets the user close the screen by dragging its content right from the left
 * edge, and keeps skin theming registered for its lifetime. On creation it moves the window's
 * content root inside a StarBaseSwipeLayout and then registers with SkinManager. When the layout
 * reports that the content has been swiped out, the activity finishes. Every setContentView
 * overload also applies the transparent status bar setup, and the single-View and resource-id
 * paths also inject the skin into the new views.
 */
package com.melmerix.starts.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zhy.changeskin.SkinManager;

public class StarBaseSwipeBackActivity extends FragmentActivity implements SlidePositionListener {

    public final static String TAG = StarBaseSwipeBackActivity.class.getCanonicalName();

    private StarBaseSwipeLayout swipeLayout;

    /**
     * Builds the tree decor > swipeLayout > [blank placeholder at index 0, original content root
     * at index 1], and paints the content root white so it has a solid background while it is
     * dragged.
     */
    private void initSwipeLayout() {
        swipeLayout = new StarBaseSwipeLayout(this);
        View view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.addView(view, 0);
        ViewGroup decorViewGroup = (ViewGroup) this.getWindow().getDecorView();
        // Child 0 of the decor view is the root that holds the content frame; it must be detached
        // before it is added to swipeLayout, because a view can have only one parent.
        ViewGroup rootViewGroup = (ViewGroup) decorViewGroup.getChildAt(0);
        rootViewGroup.setBackgroundColor(this.getResources().getColor(
                android.R.color.white));
        decorViewGroup.removeView(rootViewGroup);
        decorViewGroup.addView(swipeLayout);
        swipeLayout.addView(rootViewGroup, 1);
        swipeLayout.setSlidePositionListener(this);
    }

    @Override
    public void onSlidePosition(int position) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any setContentView, so content set later goes into
        // the moved root and therefore inside the swipe layout.
        initSwipeLayout();
        super.onCreate(savedInstanceState);
        SkinManager.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SkinManager.getInstance().unregister(this);
    }

    @Override
    public void setContentView(int resID) {
        // Inflated with a null parent, so the XML root's layout params are not applied; the View
        // overload then installs the view, sets up the status bar and injects the skin.
        View view = getLayoutInflater().inflate(resID, null);
        setContentView(view);
        SkinManager.getInstance().injectSkin(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setStatusBarTransparent(this, view);
        SkinManager.getInstance().injectSkin(view);

    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setStatusBarTransparent(this, view);
    }

    /**
     * On API 19 and 20 it sets the translucent status flag and makes a view named emptyView
     * visible if the given layout has one. On API 21 and later it also does that, then replaces
     * the translucent flag with a full-screen layout under a transparent status bar that the
     * system draws.
     */
    public static void setStatusBarTransparent(Activity activity, View v) {
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The id is looked up by name at runtime; the null checks below skip layouts that have
            // no such view.
            int emptyViewId = activity.getResources().getIdentifier("emptyView", "id", activity.getPackageName());
            if (v != null && v.findViewById(emptyViewId) != null) {
                v.findViewById(emptyViewId).setVisibility(View.VISIBLE);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
                // and the translucent status flag cleared, so the flags are swapped before the
                // colour is set.
                window.clearFlags((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }
}
