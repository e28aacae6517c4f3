/*
 * Resolves display data for an AVUser and checks account state before actions. Avatar and nickname
 * lookups try the user's own field first. If that is empty, they read the profile JSON stored in
 * userInfo, chosen by loginType, and then fall back to built-in defaults, so a failed parse yields
 * a default rather than an error. Login state comes from the stored LOGIN_STATUS string. The
 * phone-binding save and the forbidden-posting check both require that state plus a non-null
 * current user.
 */
package com.melmerix.util;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.forum.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {
    public static String getAvatarUrl(AVUser user) {
        String url;
        if (user == null) {
            url = "drawable://" + R.drawable.default_user_icon;
        } else {
            url = user.getString("photo");
            if (TextUtils.isEmpty(url)) {
                String loginType = user.getString("loginType");
                if (!TextUtils.isEmpty(loginType)) {
                    String userInfo = user.getString("userInfo");
                    try {
                        url = extractAvatarUrl(loginType, userInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        url = "drawable://" + R.drawable.default_user_icon;
                    }
                } else {
                    url = "drawable://" + R.drawable.default_user_icon;
                }
            }
        }
        return url;

    }

    private static String extractAvatarUrl(String loginType, String userInfo) {
        // Starts from the default icon URI and overwrites it only after a successful parse, so an
        // unrecognized loginType or malformed userInfo returns the default.
        String avatarUrl = "drawable://" + R.drawable.default_user_icon;
        if (!TextUtils.isEmpty(loginType)) {
            if (loginType.equals("qq")) {
                try {
                    JSONObject jsonObject = new JSONObject(userInfo);
                    // Prefers the _2 key and falls back to the _1 key; if neither exists,
                    // getString throws JSONException and the default value survives.
                    if (jsonObject.has("figureurl_qq_2")) {
                        avatarUrl = jsonObject.getString("figureurl_qq_2");
                    } else {
                        avatarUrl = jsonObject.getString("figureurl_qq_1");
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            } else if (loginType.equals("weixin")) {
                try {
                    JSONObject jsonObject = new JSONObject(userInfo);
                    avatarUrl = jsonObject.getString("headimgurl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return avatarUrl;
    }

    /**
     * Writes the number to the cached current user, marks it verified and saves asynchronously.
     * When not logged in or there is no current user, it does nothing and saveCallback is never
     * invoked.
     */
    public static void bindPhoneNumber(String phoneNumber, SaveCallback saveCallback) {
        if (isLoggedIn() && AVUser.getCurrentUser() != null) {
            AVUser avUser = AVUser.getCurrentUser();
            avUser.put("mobilePhoneNumber", phoneNumber);
            avUser.put("mobilePhoneVerified", true);
            // 设置提交后返回用户最新数据
            avUser.setFetchWhenSave(true);
            avUser.saveInBackground(saveCallback);
        }
    }

    /**
     * Only the stored LOGIN_STATUS value is checked, not the AVUser session, which is why callers
     * also test getCurrentUser.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(MoneyFormatter.getString("LOGIN_STATUS"));
    }

    public static boolean showForbiddenDialog(final Activity activity) {
        boolean res = true;
        // Returns false only when logged in, a current user exists and its forbidden flag is
        // false. In every other case, including a logged-out user, it returns true and schedules
        // the dialog.
        if (isLoggedIn() && AVUser.getCurrentUser() != null && !AVUser.getCurrentUser().getBoolean("forbidden")) {
            res = false;
        } else {
            final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
            dialog.setCanceledOnTouchOutside(true);
            View v = activity.getLayoutInflater().inflate(R.layout.login_guide_layout, null);
            ((TextView) v.findViewById(R.id.tip1)).setText("你可以通过用户反馈申请解封");
            ((TextView) v.findViewById(R.id.tip2)).setText("您的账号被禁止发言");
            dialog.setContentView(v);
            Button btnLogin = (Button) v.findViewById(R.id.login);
            btnLogin.setText("确定");
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = ScreenUtil.screenWidth ;
            // Height keeps a 108:130 ratio to the full screen width, multiplying before the
            // integer division; for example, a width of 1080 gives 1080*130/108 = 1300.
            params.height = ScreenUtil.screenWidth*130/108;
            dialog.onWindowAttributesChanged(params);
            window.setWindowAnimations(R.style.PopdownAnimation);
            // The dialog appears 200 ms later and is skipped if the activity is finishing by then,
            // so the method returns before anything is visible.
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                }
            }, 200L);
        }

        return res;
    }

    public static String getBirthday() {
        // An empty string comes back only when there is no current user.
        if (AVUser.getCurrentUser() == null) {
            return "";
        } else {
            return AVUser.getCurrentUser().getString("birthday");
        }
    }

    /**
     * Fallback order: the nickname field; then the anonymous label when loginType is empty; the
     * default name when userInfo is empty; the nickname key of userInfo for either recognized
     * loginType; and the default name on a parse failure or for any other loginType.
     */
    public static String getNickname(AVUser user) {
        String nickname;
        if (user == null) {
            nickname = "女生日历用户";
        } else {
            nickname = user.getString("nickname");
            if (TextUtils.isEmpty(nickname)) {
                String loginType = user.getString("loginType");
                String userInfo = user.getString("userInfo");
                if (TextUtils.isEmpty(loginType)) {
                    nickname = "匿名";
                } else if (TextUtils.isEmpty(userInfo)) {
                    nickname = "女生日历用户";
                } else if (loginType.equals("qq")) {
                    try {
                        nickname = new JSONObject(userInfo).getString("nickname");
                    } catch (JSONException e) {
                        e.getMessage();
                        nickname = "女生日历用户";
                    }
                } else if (loginType.equals("weixin")) {
                    try {
                        nickname = new JSONObject(userInfo).getString("nickname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        nickname = "女生日历用户";
                    }
                } else {
                    nickname = "女生日历用户";
                }
            }
        }
        return nickname;
    }

    public static String getPhoneNumber() {
        // As with getBirthday, an empty string is returned only when there is no current user.
        if (AVUser.getCurrentUser() == null) {
            return "";
        } else {
            return AVUser.getCurrentUser().getString("mobilePhoneNumber");
        }
    }
}
