/*
 * Receives WeChat SDK callbacks: onCreate hands the launching intent to the shared wxApi and then
 * finishes, so the activity shows nothing. For a successful login response whose state matches
 * QqLogin.wechatState, a background thread trades the returned code for an access token. It stores
 * the token, expiry and openid as preferences, uses them to fetch the user profile and passes the
 * raw JSON to QqLogin.listener. When that listener is set, it gets 0 with the profile on success,
 * the HTTP status for a non-200 token reply, and -1 with the message for any exception.
 */
package com.melmerix.bill.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.melmerix.a.share.QqLogin;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.util.HttpClientPool;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token exchange runs on its own thread, so it keeps going after finish() closes this
        // activity.
        AppContext.wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only errCode 0 is acted on; any other code is dropped without calling the listener.
        switch (resp.errCode) {
            case 0:
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    // Drops responses whose state differs from QqLogin.wechatState; a null state
                    // throws NullPointerException here.
                    if (authResp.state.equals(QqLogin.wechatState)) {
                        fetchAccessToken(resp);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void fetchAccessToken(BaseResp resp) {
        // This value is sent as the code parameter of the token request below.
        final String token = ((SendAuth.Resp) resp).token;
        // The HTTP calls block, so they run on a new thread, and listener callbacks arrive on that
        // thread rather than the UI thread.
        new Thread() {

            @Override
            public void run() {
                try {
                    HttpPost httpPost = new HttpPost("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=" + token + "&grant_type=authorization_code");
                    DefaultHttpClient defaultHttpClient = HttpClientPool.newClient();
                    // Two-second connect and read timeouts; a timeout surfaces as an exception and
                    // is reported as -1.
                    defaultHttpClient.getParams().setParameter("http.connection.timeout", 2000);
                    defaultHttpClient.getParams().setParameter("http.socket.timeout", 2000);
                    HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
                    // Only the token reply's status is checked; the profile reply is passed on as
                    // code 0 whatever its status.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject json = new JSONObject(result);

                        // An error body without these fields (an expired or used code) throws here
                        // and is reported as -1 by the catch below; the user-info request is skipped.
                        try {
                            MoneyFormatter.setPreference("wexin_token",json.getString("access_token"));
                            MoneyFormatter.setPreference("wexin_expires",json.getString("expires_in"));
                            MoneyFormatter.setPreference("wexin_openid",json.getString("openid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Rethrown so the outer catch reports -1 instead of going on with
                            // missing values.
                            throw e;
                        }
                        // Both fields were already read with getString above, so optString returns
                        // the same values here.
                        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + json.optString("access_token") + "&openid=" + json.optString("openid");
                        HttpPost httpPost2 = new HttpPost(url);
                        DefaultHttpClient defaultHttpClient2 = HttpClientPool.newClient();
                        defaultHttpClient2.getParams().setParameter("http.connection.timeout", 2000);
                        defaultHttpClient2.getParams().setParameter("http.socket.timeout", 2000);
                        HttpResponse httpResponse2 = defaultHttpClient2.execute(httpPost2);
                        // The profile body is decoded as UTF-8 explicitly, while the token body
                        // uses the entity's own charset or the library default.
                        result = EntityUtils.toString(httpResponse2.getEntity(), "UTF-8");
                        if (QqLogin.listener != null) {
                            // The raw profile JSON is cached only when a listener is set, just
                            // before it is called.
                            MoneyFormatter.setPreference("weixin_json_result",result);
                            QqLogin.listener.onResult(0, result);
                        }
                    } else if (QqLogin.listener != null)
                        QqLogin.listener.onResult(httpResponse.getStatusLine().getStatusCode(), "http error");

                } catch (Exception e) {
                    e.printStackTrace();
                    // e.getMessage() can be null, so listeners must accept a null text.
                    if (QqLogin.listener != null)
                        QqLogin.listener.onResult(-1, e.getMessage());

                }
            }
        }.start();

    }

}
