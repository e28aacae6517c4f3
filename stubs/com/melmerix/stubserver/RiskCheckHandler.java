// Stand-in for the text risk check API: rates the text of the request by itself.
package com.melmerix.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * POST /v2/saas/anti_fraud/text with {"data": {"text": ...}}. A text that carries a link or a
 * long run of digits (a phone or account number) is rated as advertising (riskType 300,
 * riskLevel REJECT); any other text passes (riskType 0).
 */
class RiskCheckHandler implements HttpHandler {
    private static final Pattern AD = Pattern.compile("(https?://|www\\.|\\d{7,})");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject request = JSONObject.parseObject(StubServer.body(exchange));
        JSONObject data = request == null ? null : request.getJSONObject("data");
        if (data == null || data.getString("text") == null) {
            StubServer.send(exchange, 200, "{\"code\":1902,\"message\":\"no text\"}");
            return;
        }
        boolean ad = AD.matcher(data.getString("text")).find();
        JSONObject detail = new JSONObject();
        detail.put("riskType", ad ? 300 : 0);
        detail.put("description", ad ? "advertising" : "normal");
        JSONObject answer = new JSONObject();
        answer.put("code", 1100);
        answer.put("riskLevel", ad ? "REJECT" : "PASS");
        answer.put("detail", detail.toJSONString());
        StubServer.send(exchange, 200, answer.toJSONString());
    }
}
