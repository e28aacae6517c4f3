package com.melmerix.base.listener;

/** Told the result of a login or an account choice: the account type ("qq", "weixin", ...) and a code (0 = done). */
public interface AccountSelectListener {
    void onAccountSelected(String account, int code);
}
