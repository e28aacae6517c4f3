// Stand-in for the old WeChat SDK: the sign-in request and its answer.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

    private SendAuth() {
    }

    /** Asks for sign-in; state comes back unchanged in the answer. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** The sign-in answer: token is the authorization code, state is the request's state. */
    public static class Resp extends BaseResp {
        public String token;
        public String state;
    }
}
