// Stand-in for the old WeChat SDK: the handle the app talks to WeChat through.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** Reads an answer out of the intent and hands it to the handler; false if it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
