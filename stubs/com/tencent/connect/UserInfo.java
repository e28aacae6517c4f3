// Stand-in for the QQ sign-in SDK (Tencent Open API): the profile of the local QQ user, made from its openid.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Answers ret 0 with a nickname and avatar urls derived from the signed-in openid. */
    public void getUserInfo(final IUiListener listener) {
        final JSONObject answer = new JSONObject();
        try {
            String openId = token.getOpenId();
            String figure = "http://q.qlogo.cn/qqapp/" + token.getAppId() + "/" + openId + "/";
            answer.put("ret", 0);
            answer.put("msg", "");
            answer.put("nickname", "QQ用户" + openId.substring(0, 6));
            answer.put("gender", "女");
            answer.put("figureurl_qq_1", figure + "40");
            answer.put("figureurl_qq_2", figure + "100");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
