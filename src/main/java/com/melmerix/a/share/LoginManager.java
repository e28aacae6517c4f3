package com.melmerix.a.share;

import android.app.Activity;

import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.bill.module.settings.SettingMainView;

/**
 * The app-wide way in to logging in (BaseApplication.loginManager): the settings tab's QQ / WeChat
 * dialog.
 */
public class LoginManager {
    public void login(Activity activity, AccountSelectListener listener) {
        SettingMainView.showThirdPartyLoginDialog(activity, listener);
    }
}
