// Stand-in for the old WeChat SDK: the base of an answer from WeChat; errCode 0 means success.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

    public int errCode;
}
