// Stand-in for the old WeChat SDK: the base of a request sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
