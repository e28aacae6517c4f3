package com.melmerix.base.callback;

/** Receives the answer of a request (the raw response text, or a word such as "success"). */
public interface ResponseCallback {
    void onResponse(Object response);
}
