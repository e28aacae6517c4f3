// Stand-in for the SMS verify code API: makes a fresh code for each request and "texts" it by printing it.
package com.melmerix.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * GET /sendVerifyCodeForGirlApp.action?message={"mobile":"..."}: answers {"rCode": a new 4-digit
 * code} for an 11-digit mobile number, and {"error": ...} otherwise. The SMS that would carry the
 * code is one line on standard output, naming the number and the code.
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
            String code = String.format("%04d", random.nextInt(10000));
            answer.put("mobile", mobile);
            answer.put("rCode", code);
            System.out.println("SMS to " + mobile + ": 验证码 " + code);
        }
        StubServer.send(exchange, 200, answer.toJSONString());
    }
}
