/*
 * Decides whether the current user may go on or must log in first, and in the second case shows a
 * login dialog. A user counts as logged out when AccountHelper reports no login or there is no
 * current AVUser, and as incomplete when the user record has no loginType or, for QQ logins, when
 * the stored QQ JSON result carries code "100030". In every other case it returns false at once.
 * When it returns true, the dialog appears 200 ms later, and the caller's listener hears the
 * result only after the user taps confirm and the login flow reports an account.
 */
package com.melmerix.answer;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.util.AccountHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGuard {
    /**
     * 需要登录的提醒,返回true的话,则是弹出需要登录的窗口等待用户操作
     *
     * @return true，需要登录；false, 不需要登录，可以继续操作
     */
    public static boolean requireLogin(final Activity activity, final AccountSelectListener listener) {
        // Default text. The dialog also shows it when the stored QQ result cannot be parsed as
        // JSON, since that path falls through to the dialog.
        String tip2 = "您还没有登录,请先登录";

        // Both checks must pass. Either a missing login flag or a missing AVUser leads to the
        // dialog.
        if (!AccountHelper.isLoggedIn() || AVUser.getCurrentUser() == null) { // 未登录
            tip2 = "您还没有登录,请先登录";
        } else {
            AVUser currentUser = AVUser.getCurrentUser();
            String loginType = currentUser.getString("loginType");

            if (TextUtils.isEmpty(loginType)) { // 没有设置登录方式
                tip2 = "您的用户身份尚未完善，请退出重新登录";
            } else if (loginType.equals("qq")) { // QQ登录方式
                // Only QQ logins are checked further. Any other non-empty loginType returns false
                // at the final else.
                String jsonStr = MoneyFormatter.getString("qq_json_result");

                try {
                    JSONObject result = new JSONObject(jsonStr);

                    if (result.has("code")) {
                        String code = result.getString("code");
                        // Only this one code marks the QQ identity as incomplete. A stored result
                        // with any other code, or with no code key, lets the user go on.
                        if (code.equals("100030")) {
                            tip2 = "您的用户身份尚未完善，请退出重新登录";
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }
        }

        final Dialog loginDialog = new Dialog(activity, R.style.FullHeightDialog);
        loginDialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.login_guide_layout, null);
        ((TextView) v.findViewById(R.id.tip1)).setText("小伙伴们都已经登录咯");
        ((TextView) v.findViewById(R.id.tip2)).setText(tip2);
        loginDialog.setContentView(v);
        Button loginButton = (Button) v.findViewById(R.id.login);
        loginButton.setText("确定");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                // Confirm hands off to the app-wide login manager. The caller's listener is
                // reached only through this callback.
                BaseApplication.loginManager.login(activity, new AccountSelectListener() {
                    @Override
                    public void onAccountSelected(String account, int code) {
                        // Clears any loading indicator the hosting activity shows before
                        // forwarding account and code. A null listener is allowed.
                        if (activity instanceof BaseSwipeBackActivity) {
                            ((BaseSwipeBackActivity) activity).dismissLoading();
                        }
                        if (listener != null)
                            listener.onAccountSelected(account, code);
                    }
                });
            }
        });
        // A tap on the content view outside the button just closes the dialog without starting a
        // login.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
            }
        });
        Window dialogWindow = loginDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int width = ScreenUtil.screenWidth;
        lp.gravity = Gravity.CENTER;
        lp.width = width;
        // Height keeps a 108:130 width-to-height ratio. On a 1080-pixel-wide screen it is 1080 *
        // 130 / 108 = 1300 pixels.
        lp.height = width * 130 / 108;
        loginDialog.onWindowAttributesChanged(lp);
        dialogWindow.setWindowAnimations(R.style.PopdownAnimation);
        // Shown after a 200 ms delay, and skipped if the activity has started finishing by then.
        BaseApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing())
                    loginDialog.show();
            }
        }, 200L);
        // Returns true before the dialog is visible. Callers must stop their action and rely on
        // the listener instead.
        return true;
    }
}
