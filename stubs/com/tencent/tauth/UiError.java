// Stand-in for the QQ sign-in SDK (Tencent Open API): a failed QQ request.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
}
