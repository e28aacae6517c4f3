package com.melmerix.answer.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes the JSON payload that AnswerService appends to a request url as a query value
 * (application/x-www-form-urlencoded, UTF-8), so the server reads back the JSON text as sent.
 */
public class AnswerCache {
    private static final AnswerCache INSTANCE = new AnswerCache();

    public static AnswerCache getInstance() {
        return INSTANCE;
    }

    public String encode(String plain) {
        try {
            return URLEncoder.encode(plain, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
