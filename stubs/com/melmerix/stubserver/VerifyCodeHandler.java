// Stand-in for the SMS verify code API: makes a fresh code for each request instead of texting it.
package com.melmerix.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * GET /sendVerifyCodeForGirlApp.action?message={"mobile":"..."}: answers {"rCode": a new 4-digit
 * code} for an 11-digit mobile number, and {"error": ...} otherwise.
 */
class VerifyCodeHandler implements HttpHandler {
    private final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String message = StubServer.query(exchange).get("message");
        JSONObject request = message == null ? null : JSONObject.parseObject(message);
        String mobile = request == null ? null : request.getString("mobile");
        JSONObject answer = new JSONObject();
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            answer.put("error", "invalid mobile");
        } else {
            answer.put("mobile", mobile);
            answer.put("rCode", String.format("%04d", random.nextInt(10000)));
        }
        StubServer.send(exchange, 200, answer.toJSONString());
    }
}
