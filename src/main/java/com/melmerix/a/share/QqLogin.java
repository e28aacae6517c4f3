package com.melmerix.a.share;

import android.app.Activity;
import android.text.TextUtils;

import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.AppContext;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * QQ and WeChat sign-in. QQ answers here and its results are stored under qq_token, qq_expires,
 * qq_openid and qq_json_result (the QQ user info). WeChat answers through wxapi.WXEntryActivity,
 * which checks wechatState, stores the wexin_* keys and weixin_json_result, and tells listener.
 */
public class QqLogin {
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /** The state of the last WeChat request; answers with another state are dropped. */
    public static String wechatState;
    /** Told the result of the last WeChat request. */
    public static LoginListener listener;

    private static Tencent tencent;

    public static void login(final LoginListener loginListener, final Activity activity) {
        if (tencent == null) {
            tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
        }
        tencent.login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                String openId = json.optString("openid");
                if (json.optInt("ret", -1) != 0 || TextUtils.isEmpty(openId)) {
                    loginListener.onResult(json.optInt("ret", -1), json.optString("msg"));
                    return;
                }
                MoneyFormatter.setPreference("qq_token", json.optString("access_token"));
                MoneyFormatter.setPreference("qq_expires", json.optString("expires_in"));
                MoneyFormatter.setPreference("qq_openid", openId);
                new UserInfo(activity, tencent.getQQToken()).getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object info) {
                        MoneyFormatter.setPreference("qq_json_result", info.toString());
                        loginListener.onResult(0, info.toString());
                    }
                });
            }
        });
    }

    /** Asks WeChat for an authorization code; WeChat answers by starting wxapi.WXEntryActivity. */
    public static void weixinLogin(LoginListener loginListener) {
        if (!AppContext.wxApi.isWXAppInstalled()) {
            loginListener.onResult(-1, "请先安装微信");
            return;
        }
        listener = loginListener;
        wechatState = "weixin_login_" + System.currentTimeMillis();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = wechatState;
        AppContext.wxApi.sendReq(req);
    }
}
