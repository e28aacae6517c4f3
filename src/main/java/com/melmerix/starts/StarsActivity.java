/*
 * Sets a single StarDetailView, built in code with this activity as its context, as the whole
 * screen content rather than inflating a layout resource.
 */
package com.melmerix.starts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melmerix.starts.activity.ui.StarDetailView;

public class StarsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StarDetailView starsView = new StarDetailView(this);
		setContentView(starsView);
	}
}
