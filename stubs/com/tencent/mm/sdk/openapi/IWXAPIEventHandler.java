// Stand-in for the old WeChat SDK: receives the requests and answers that handleIntent reads.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
