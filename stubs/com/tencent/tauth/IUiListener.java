// Stand-in for the QQ sign-in SDK (Tencent Open API): told the answer of a QQ request.
package com.tencent.tauth;

public interface IUiListener {

    /** response is the answer as an org.json.JSONObject. */
    void onComplete(Object response);
}
