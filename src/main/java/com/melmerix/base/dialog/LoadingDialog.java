/*
 * A ProgressDialog that uses the MyDialog style and the loading_dialog layout; loadingText is null
 * until onCreate runs, which happens when the dialog is first created or shown.
 */
package com.melmerix.base.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.melmerix.base.R;

public class LoadingDialog extends ProgressDialog{
	public TextView loadingText;

	public LoadingDialog(Context context) {
		super(context,R.style.MyDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_dialog);
		loadingText = (TextView) findViewById(R.id.loading_dialog_text);
	}
}
