// Stand-in for the cloud SDK's feedback screen: an empty screen, no feedback is written or sent.
package com.avos.avoscloud.feedback;

import android.app.Activity;

public class ThreadActivity extends Activity {
}
