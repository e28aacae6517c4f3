package com.melmerix.a.share;

/**
 * Told how a QQ or WeChat sign-in ended: code 0 and the user info JSON, or an error code and text.
 */
public interface LoginListener {
    void onResult(int code, String message);
}
