package com.melmerix.base.callback;

import com.melmerix.base.listener.AccountSelectListener;

/** A screen told the result of the login that LoginGuard asked for. */
public interface LoginCallback extends AccountSelectListener {
}
