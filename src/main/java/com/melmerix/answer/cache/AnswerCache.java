package com.melmerix.answer.cache;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the JSON payload that AnswerService appends to a request url: the UTF-8 bytes in
 * URL-safe Base64 without padding or line breaks, so it needs no further escaping.
 */
public class AnswerCache {
    private static final AnswerCache INSTANCE = new AnswerCache();

    public static AnswerCache getInstance() {
        return INSTANCE;
    }

    public String encode(String plain) {
        byte[] bytes = plain.getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
