/*
 * Shows the help layout and finishes when the back image is tapped. onCreate sets the content view
 * before initViews looks up that image, and initListeners needs the field that initViews set.
 */
package com.melmerix.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;

/**
 * 帮助
 */
public class HelpActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backImage;

    private void initViews() {
        backImage = (ImageView) this.findViewById(R.id.imgBack);
    }

    private void initListeners() {
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compares by reference, so only the imgBack instance found in initViews closes the
        // screen.
        if (v == backImage) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
        initListeners();
    }

}
