// Stand-in for the old WeChat SDK: makes an IWXAPI that signs in a local user instead of calling WeChat.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    /**
     * The checkSignature argument is ignored, and WeChat is never contacted. In the WeChat SDK,
     * sendReq hands the request to the WeChat app. Here the returned object starts the app's own
     * WXEntryActivity straight away, with a made-up code.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new LocalWXAPI(context, appId);
    }

    /**
     * A sign-in request is answered at once, as WeChat would: the app's
     * {@code <package>.wxapi.WXEntryActivity} is started with an intent holding the answer.
     */
    private static final class LocalWXAPI implements IWXAPI {

        private static final String EXTRA_COMMAND = "wxapi_command";
        private static final String EXTRA_ERR_CODE = "wxapi_err_code";
        private static final String EXTRA_TOKEN = "wxapi_auth_token";
        private static final String EXTRA_STATE = "wxapi_auth_state";
        private static final String COMMAND_SEND_AUTH = "send_auth";

        private static int signIns;

        private final Context context;
        private final String appId;

        LocalWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            SendAuth.Req auth = (SendAuth.Req) req;
            int n;
            synchronized (LocalWXAPI.class) {
                n = ++signIns;
            }
            String token = "code_" + Integer.toHexString((appId + "|" + auth.scope + "|" + auth.state).hashCode())
                    + "_" + System.currentTimeMillis() + "_" + n;
            String pkg = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
            intent.putExtra(EXTRA_COMMAND, COMMAND_SEND_AUTH);
            intent.putExtra(EXTRA_ERR_CODE, 0);
            intent.putExtra(EXTRA_TOKEN, token);
            intent.putExtra(EXTRA_STATE, auth.state);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !COMMAND_SEND_AUTH.equals(intent.getStringExtra(EXTRA_COMMAND))) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.token = intent.getStringExtra(EXTRA_TOKEN);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }
    }
}
