// Stand-in for WeChat's sign-in web API: exchanges the code from the WeChat stand-in for a token
// and answers the signed-in user's profile.
package com.melmerix.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /sns/oauth2/access_token?appid=..&code=..: a new access token for the app's one local user,
 * whose openid follows from the appid; each code is taken once, a used one gets errcode 40163.
 * /sns/userinfo?access_token=..&openid=..: that user's profile, or an error for an unknown token.
 */
class WeChatHandler implements HttpHandler {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        if (path.endsWith("/oauth2/access_token") && query.get("code") != null && !usedCodes.add(query.get("code"))) {
            answer.put("errcode", 40163);
            answer.put("errmsg", "code been used");
        } else if (path.endsWith("/oauth2/access_token") && query.get("code") != null && query.get("appid") != null) {
            String openid = "wx" + Integer.toHexString(query.get("appid").hashCode());
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, openid);
            answer.put("access_token", token);
            answer.put("expires_in", "7200");
            answer.put("openid", openid);
        } else if (path.endsWith("/userinfo") && query.get("openid") != null
                && query.get("openid").equals(tokens.get(query.get("access_token")))) {
            String openid = query.get("openid");
            answer.put("openid", openid);
            answer.put("nickname", "微信用户" + openid.substring(openid.length() - 4));
            answer.put("headimgurl", "");
        } else {
            answer.put("errcode", 40001);
            answer.put("errmsg", "invalid request");
        }
        StubServer.send(exchange, 200, answer.toJSONString());
    }
}
