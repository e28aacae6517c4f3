// Stand-in for the SMS verify code API: "texts" a fresh code for each request by printing it, and checks typed codes.
package com.melmerix.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /sendVerifyCodeForGirlApp.action?message={"mobile":"..."}: keeps a new 4-digit code for an
 * 11-digit mobile number and answers {"mobile": the number}, and {"error": ...} otherwise. The SMS
 * that would carry the code is one line on standard output, naming the number and the code.
 * GET /checkVerifyCodeForGirlApp.action?message={"mobile":"...","code":"..."}: answers
 * {"mobile": the number, "match": whether the code is the one last sent to that number}.
 */
class VerifyCodeHandler implements HttpHandler {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String message = StubServer.query(exchange).get("message");
        JSONObject request = message == null ? null : JSONObject.parseObject(message);
        String mobile = request == null ? null : request.getString("mobile");
        JSONObject answer = new JSONObject();
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            answer.put("error", "invalid mobile");
        } else if (exchange.getRequestURI().getPath().equals("/checkVerifyCodeForGirlApp.action")) {
            String code = codes.get(mobile);
            answer.put("mobile", mobile);
            answer.put("match", code != null && code.equals(request.getString("code")));
        } else {
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(mobile, code);
            answer.put("mobile", mobile);
            System.out.println("SMS to " + mobile + ": 验证码 " + code);
        }
        StubServer.send(exchange, 200, answer.toJSONString());
    }
}
