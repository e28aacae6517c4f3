// Stand-in for the QQ sign-in SDK (Tencent Open API): signs in the local QQ user of this install instead of calling QQ.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * login answers at once, as QQ does after the user agrees: ret 0 with the openid, a new access
 * token and its lifetime in seconds. The openid of this install is made on the first sign-in and
 * kept in the stand-in's own preferences file, so every sign-in is the same user.
 */
public class Tencent {
    private static final String PREFS = "tencent_qq_standin";
    private static final String EXPIRES_IN = "7776000";

    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.context = context.getApplicationContext();
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String openId = prefs.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("openid", openId).apply();
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        token.setOpenId(openId);
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", openId);
            answer.put("access_token", accessToken);
            answer.put("expires_in", EXPIRES_IN);
            answer.put("msg", "");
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
