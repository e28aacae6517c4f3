/*
 * A ProgressDialog using the MyDialog style and the loading_dialog layout, which exposes its text
 * view so callers can set the message.
 */
package com.melmerix.bill.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.melmerix.bill.R;

public class LoadingDialog extends ProgressDialog {
    public TextView loadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.MyDialog);// 设置Style
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);// 引用自定义Layout
        // loadingText stays null until onCreate, which runs on the first show().
        loadingText=(TextView) findViewById(R.id.loading_dialog_text);
    }


}
