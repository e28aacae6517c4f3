// Stand-in for the QQ sign-in SDK (Tencent Open API): the signed-in user's openid.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
