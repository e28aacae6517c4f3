/*
 * Builds the settings tab as a view. The constructor inflates module_settings, syncs feedback,
 * looks up every row and label, makes this view their click listener and draws the header for the
 * current cloud session. onClick compares the tapped view with the stored fields and opens
 * activities, the sign-in or login dialogs, sharing or feedback, or logs out. The static login
 * chooser reaches the live instance through BillMainActivity.instance. loginWithQq and
 * loginWithWeixin sign in through AVUser, mark the session, refresh the header, upload profile
 * info and pull bills. refreshUserInfo alone switches the header and the logout row between
 * logged-in and logged-out.
 */
package com.melmerix.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.melmerix.a.share.LoginListener;
import com.melmerix.a.share.QqLogin;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.cloud.CloudSession;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.settings.category.CategoryActivity;
import com.melmerix.bill.module.settings.excel.ExportToExcelActivity;
import com.melmerix.bill.module.settings.password.SetPasswordActivity;
import com.melmerix.bill.module.settings.show.ShowSignInActivity;
import com.melmerix.bill.module.settings.show.SignInSession;
import com.melmerix.bill.net.ErrorReporter;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.SharePopup;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingMainView extends RelativeLayout implements View.OnClickListener {
    /**
     * Rows of the settings list. setListeners gives each one this view as its click listener and
     * the same two-colour state background.
     */
    private LinearLayout categoryLayout;
    private LinearLayout passwordLayout;
    private LinearLayout excelLayout;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;
    private LinearLayout adviceLayout;
    private LinearLayout onlineServiceLayout;
    private LinearLayout helpLayout;
    private LinearLayout aboutLayout;
    private LinearLayout logoutLayout;

    /**
     * Header labels. refreshUserInfo shows loginText only when logged out, and shows signText and
     * usernameText only when logged in. tipText holds the greeting or the login prompt.
     */
    private TextView loginText;
    private TextView signText;
    private TextView tipText;
    private TextView usernameText;

    /**
     * Holds the remote avatar when logged in, or default_user_icon otherwise.
     */
    private ImageView userIcon;

    /**
     * Inflates module_settings with this view as parent, so findViewById in initViews finds the
     * rows as its own children. initViews must come before setListeners and refreshUserInfo,
     * because both use the fields it fills.
     */
    public SettingMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.module_settings, this);

        // This agent is created and synced once per construction. The advice row builds a separate
        // agent of its own when tapped.
        FeedbackAgent agent = new FeedbackAgent(context);
        agent.sync();

        initViews();
        setListeners();
        refreshUserInfo();
    }

    /**
     * Builds a full-screen login chooser in code: a thin divider centred vertically, the QQ button
     * above it and the WeChat button below, both centred horizontally. Each button calls the
     * matching login on the settings view held by BillMainActivity.instance, passing activity and
     * listener through, and then dismisses. If that instance or its settings view is null, the tap
     * only dismisses.
     */
    public static void showThirdPartyLoginDialog(final Activity activity, final AccountSelectListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        RelativeLayout layout = new RelativeLayout(activity);
        dialog.setContentView(layout);

        // 居中的分隔线，QQ 按钮在其上方，微信按钮在其下方
        View centerView = new View(activity);
        // RelativeLayout rules such as ABOVE and BELOW point at siblings by id, so the divider
        // needs an id for both buttons to anchor to it.
        centerView.setId(10000);
        RelativeLayout.LayoutParams viewParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(0.5f));
        viewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layout.addView(centerView, viewParams);

        {
            // The close icon is a plain TextView with no click listener of its own, so taps on it
            // go to the root layout, whose listener dismisses the dialog.
            RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(DensityUtil.dp2px(25),
                    DensityUtil.dp2px(25));
            cancelParams.setMargins(DensityUtil.dp2px(20), DensityUtil.dp2px(20), 0, 0);
            TextView cancel = new TextView(activity);
            cancel.setBackgroundResource(R.drawable.close_xx);
            cancel.setTextColor(Color.WHITE);
            cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            layout.addView(cancel, cancelParams);
        }


        Button qqButton = new Button(activity);
        qqButton.setBackgroundDrawable(DrawableUtil.createStateDrawable(activity, R.drawable.qq, R.drawable.qq));
        RelativeLayout.LayoutParams qqParams = new LayoutParams(DensityUtil.dp2px(60), DensityUtil.dp2px(60));
        qqParams.addRule(RelativeLayout.ABOVE, centerView.getId());
        qqParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // With an ABOVE rule, a bottom margin sets the gap to the divider. The WeChat button below
        // uses a top margin with BELOW for the same 30dp gap.
        qqParams.setMargins(0, 0, 0, DensityUtil.dp2px(30));
        layout.addView(qqButton, qqParams);
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static method has no instance of this view, so it reaches the live one
                // through the main activity. Both null checks guard the case where that activity
                // or its settings view is not set.
                if (BillMainActivity.instance != null && BillMainActivity.instance.getSettingView() != null) {
                    BillMainActivity.instance.getSettingView().loginWithQq(activity, listener);
                }
                dialog.dismiss();
            }
        });

        Button weixinButton = new Button(activity);
        weixinButton.setBackgroundDrawable(DrawableUtil.createStateDrawable(activity, R.drawable.weichat, R.drawable.weichat));
        RelativeLayout.LayoutParams weixinParams = new LayoutParams(DensityUtil.dp2px(60), DensityUtil.dp2px(60));
        weixinParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        weixinParams.addRule(RelativeLayout.BELOW, centerView.getId());
        weixinParams.setMargins(0, DensityUtil.dp2px(30), 0, 0);
        layout.addView(weixinButton, weixinParams);
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BillMainActivity.instance != null && BillMainActivity.instance.getSettingView() != null) {
                    BillMainActivity.instance.getSettingView().loginWithWeixin(activity, listener);
                }
                dialog.dismiss();
            }
        });

        // A tap anywhere on the root layout that no button handles closes the chooser, as does a
        // tap outside it through setCanceledOnTouchOutside.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Sizes the dialog window to the full screen dimensions cached in ScreenUtil and applies
        // them with onWindowAttributesChanged before the popdown animation is set.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        wl.width = ScreenUtil.screenWidth;// 设置宽度
        wl.height = ScreenUtil.screenHeight;
        dialog.onWindowAttributesChanged(wl);
        window.setWindowAnimations(R.style.PopdownAnimation);
        // Shown after 500 ms, and only if the activity is not finishing. Showing a dialog on a
        // window that is being torn down throws on Android.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        }, 500);
    }


    /**
     * Each id must exist in module_settings. A missing id leaves a null field, and setListeners
     * dereferences it at once.
     */
    private void initViews() {
        categoryLayout = (LinearLayout) findViewById(R.id.layoutCategory);
        passwordLayout = (LinearLayout) findViewById(R.id.layoutPassword);
        excelLayout = (LinearLayout) findViewById(R.id.layoutExcel);
        commentLayout = (LinearLayout) findViewById(R.id.layoutComment);
        shareLayout = (LinearLayout) findViewById(R.id.layoutShare);
        adviceLayout = (LinearLayout) findViewById(R.id.layoutAdvice);
        onlineServiceLayout = (LinearLayout) findViewById(R.id.layoutOnlineService);
        helpLayout = (LinearLayout) findViewById(R.id.layoutHelp);
        aboutLayout = (LinearLayout) findViewById(R.id.layoutAbout);
        logoutLayout = (LinearLayout) findViewById(R.id.layoutLogout);

        loginText = (TextView) findViewById(R.id.login);
        signText = (TextView) findViewById(R.id.sign);
        tipText = (TextView) findViewById(R.id.tip);
        usernameText = (TextView) findViewById(R.id.username);

        userIcon = (ImageView) findViewById(R.id.user_icon);

    }

    /**
     * Every row gets the same state drawable built from white and 0xffe0e0e0. The two header
     * labels only get the click listener.
     */
    private void setListeners() {
        categoryLayout.setOnClickListener(this);
        categoryLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        passwordLayout.setOnClickListener(this);
        passwordLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        excelLayout.setOnClickListener(this);
        excelLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        commentLayout.setOnClickListener(this);
        commentLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        shareLayout.setOnClickListener(this);
        shareLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        adviceLayout.setOnClickListener(this);
        adviceLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        onlineServiceLayout.setOnClickListener(this);
        onlineServiceLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        helpLayout.setOnClickListener(this);
        helpLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        aboutLayout.setOnClickListener(this);
        aboutLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        logoutLayout.setOnClickListener(this);
        logoutLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));

        loginText.setOnClickListener(this);
        signText.setOnClickListener(this);
    }


    /**
     * Shows the main activity's loading indicator and counts sign-ins with
     * SignInSession.queryCount. The callback hides the indicator first. On an error it toasts the
     * message; otherwise it builds the sign-in dialog. The sign-in count and the local bill count
     * are passed to ShowSignInActivity through its static fields, not intent extras, so they must
     * be set before its button can start it.
     */
    private void showSignInDialog() {
        BillMainActivity.instance.showLoading("");
        SignInSession.queryCount(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                BillMainActivity.instance.dismissLoading();
                if (e != null) {
                    ToastUtil.show("签到失败：" + e.getMessage());
                } else {
                    // The dialog style, tip1 id and animation come from com.melmerix.forum.R,
                    // while the layout and the text ids come from this module's R.
                    final Dialog dialog = new Dialog(getContext(), com.melmerix.forum.R.style.FullHeightDialog);
                    dialog.setCanceledOnTouchOutside(true);

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.setting_sign_in, null);

                    ShowSignInActivity.signInCount = count;
                    ((TextView) view.findViewById(R.id.text1)).setText(""+count);

                    // DbHelper.count over BillModel gives the number of bills stored on the
                    // device, which is shown in text3 next to the cloud sign-in count in text1.
                    ShowSignInActivity.billCount = DbHelper.count(BillModel.class);
                    ((TextView) view.findViewById(R.id.text3)).setText(""+ShowSignInActivity.billCount);

                    dialog.setContentView(view);
                    view.findViewById(R.id.show).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ShowSignInActivity.class);
                            getContext().startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                    // A tap on the dialog's content outside the show button dismisses it, as does
                    // a tap outside through setCanceledOnTouchOutside.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wl = window.getAttributes();
                    wl.gravity = Gravity.CENTER;
                    // The width is the screen width minus 100dp, and the height keeps a 82:96
                    // ratio. For example, a 1080px screen at density 3 gives a width of
                    // 1080-300=780 and a height of 780*96/82=913 after integer division.
                    wl.width = ScreenUtil.screenWidth - DensityUtil.dp2px(100);// 设置宽度
                    wl.height = wl.width * 96 / 82;
                    RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) view.findViewById(com.melmerix.forum.R.id.tip1).getLayoutParams();
                    // Moves tip1 down by 5/11 of the dialog height, for example 913*5/11=415px in
                    // the case above. The layout params are changed before the dialog is shown, so
                    // the margin applies on first layout.
                    labelParams.setMargins(0, wl.height * 5 / 11, 0, 0);
                    dialog.onWindowAttributesChanged(wl);
                    window.setWindowAnimations(com.melmerix.forum.R.style.PopdownAnimation);
                    // Shown after 200 ms through BaseApplication's delayed post, after the window
                    // size and animation have been set.
                    BaseApplication.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Pulls bills from the cloud through CloudSession. When it reports the synced count, which is
     * not used here, the main activity redraws its views and refresh is called.
     */
    public void syncData() {
        CloudSession.syncFromCloud(new CloudSession.SyncCallback() {
            @Override
            public void onSynced(int count) {
                BillMainActivity.instance.refreshViews();
                refresh();
            }
        });
    }

    public void refresh() {

    }

    /**
     * code 0 means the QQ step succeeded. The token, expiry and openid passed to loginWithAuthData
     * are read with MoneyFormatter.getString from the qq_ keys.
     */
    public void loginWithQq(final Activity activity, final AccountSelectListener listener) {
        // The host activity passed to QqLogin comes from getContext(), not from the activity
        // argument, so the cast needs this view to sit in an Activity context.
        QqLogin.login(new LoginListener() {
            @Override
            public void onResult(int code, String message) {
                if (code == 0) {
                    // The loading indicator shown here is hidden first thing in done, on success
                    // and on failure alike.
                    BillMainActivity.instance.showLoading("正在登录...");
                    AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(MoneyFormatter.getString("qq_token"), MoneyFormatter.getString("qq_expires"), "qq", MoneyFormatter.getString("qq_openid")),
                            new LogInCallback<AVUser>() {

                                @Override
                                public void done(AVUser user, AVException err) {
                                    BillMainActivity.instance.dismissLoading();
                                    if (err == null) {
                                        AppContext.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The order matters here. The login status is set
                                                // before refreshUserInfo, so the header switches to
                                                // logged-in at once. refreshUserInfo runs again once
                                                // the profile upload finishes, whatever its outcome.
                                                // syncData then pulls cloud bills, and last the
                                                // listener gets 0.
                                                CloudSession.setLoginStatus("qq");
                                                refreshUserInfo();

                                                CloudSession.uploadUserInfo(new SaveCallback() {

                                                    @Override
                                                    public void done(AVException arg0) {
                                                        refreshUserInfo();
                                                    }
                                                });
                                                syncData();

                                                if (listener != null) {
                                                    listener.onAccountSelected("qq", 0);
                                                }
                                            }
                                        });
                                    } else {
                                        // 100000001 marks a failed cloud login here, unlike the
                                        // code passed on from QQ in the else branch below; the WeChat path reports
                                        // the same constant.
                                        ErrorReporter.reportError("qq", 100000001, err.getMessage());
                                        ToastUtil.show("QQ登录失败，原因：" + err.getMessage());
                                    }
                                }
                            });
                } else {
                    // On a failed QQ step, the listener gets -1 before the raw code and message
                    // are reported and shown. The cloud-login failure branch above reports and
                    // toasts but does not call the listener.
                    if (listener != null) {
                        listener.onAccountSelected("qq", -1);
                    }
                    ErrorReporter.reportError("qq", code, message);
                    ToastUtil.show("QQ登录失败,错误码：" + code + ",错误信息：" + message);
                }
            }
        }, (Activity) getContext());
    }

    /**
     * Scrolls the settings list back to the top, then fills the header according to
     * CloudSession.isLoggedIn. When logged in it shows the avatar, the nickname, the sign-in label
     * and a greeting; when not, it shows the default icon, the login label and a sync prompt. The
     * logout row follows the same check. Last, it asks the discovery view to fetch forum data. The
     * NullPointerException thrown when the main activity or its discovery view is absent is caught
     * and printed.
     */
    public void refreshUserInfo() {
        ((ScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
        if (CloudSession.isLoggedIn()) {
            // An exception while filling the logged-in header is printed and not passed on, so any
            // fields already set keep their new values.
            try {
                usernameText.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(CloudSession.getAvatarUrl(AVUser.getCurrentUser()), userIcon, ImageDisplayOptions.defaultAvatarOptions());
                usernameText.setText(CloudSession.getNickname(AVUser.getCurrentUser()));
                loginText.setVisibility(View.GONE);
                signText.setVisibility(View.VISIBLE);
                tipText.setText("Hi,终于等到你~");
                // Each logged-in refresh schedules an upload of pending bills 5000 ms later. After
                // a QQ or WeChat login, refreshUserInfo runs twice, so two uploads are scheduled.
                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CloudSession.uploadPendingBills();
                    }
                }, 5000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The logged-out nickname text is set even though the label is hidden on the next
            // line.
            userIcon.setImageResource(R.drawable.default_user_icon);
            usernameText.setText("匆匆过客~");
            usernameText.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
            signText.setVisibility(View.GONE);
            tipText.setText("登录后可将数据同步到云端~");
        }
        //如果有会话就显示注销
        if (CloudSession.isLoggedIn()){
            logoutLayout.setVisibility(View.VISIBLE);
        }else{
            logoutLayout.setVisibility(View.GONE);
        }

        // Fetching forum data on every header refresh keeps the discovery view in step with the
        // session.
        try {
            BillMainActivity.instance.getDiscoveryView().getForumFromNet();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as loginWithQq for WeChat. On code 0 it posts the cloud login through
     * AppContext, with provider "weixin" and the wexin_ keys. A cloud success runs the same
     * status, refresh, upload, sync and listener steps, with "weixin" as the account name.
     */
    public void loginWithWeixin(final Activity activity, final AccountSelectListener listener) {
        QqLogin.weixinLogin(new LoginListener() {
            @Override
            public void onResult(int code, String message) {
                if (code == 0) {
                    AppContext.post(new Runnable() {

                        @Override
                        public void run() {
                            BillMainActivity.instance.showLoading("正在登录...");
                            AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(MoneyFormatter.getString("wexin_token"), MoneyFormatter.getString("wexin_expires"), "weixin", MoneyFormatter.getString("wexin_openid")),
                                    new LogInCallback<AVUser>() {

                                        @Override
                                        public void done(AVUser user, AVException err) {
                                            BillMainActivity.instance.dismissLoading();
                                            if (err == null) {
                                                AppContext.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CloudSession.setLoginStatus("weixin");
                                                        refreshUserInfo();

                                                        CloudSession.uploadUserInfo(new SaveCallback() {

                                                            @Override
                                                            public void done(AVException arg0) {
                                                                refreshUserInfo();
                                                            }
                                                        });
                                                        syncData();
                                                        if (listener != null) {
                                                            listener.onAccountSelected("weixin", 0);
                                                        }
                                                    }
                                                });


                                            } else {
                                                // On a cloud-login failure, this path gives the
                                                // listener -1 and reports under "wechat", while the
                                                // listener and toast use "weixin".
                                                if (listener != null) {
                                                    listener.onAccountSelected("weixin", -1);
                                                }
                                                ErrorReporter.reportError("wechat", 100000001, err.getMessage());
                                                ToastUtil.show("微信登录失败，原因：" + err.getMessage());
                                            }
                                        }
                                    });
                        }
                    });
                }
            }
        });
    }

    /**
     * Dispatches by reference against the stored fields, so each tap runs at most one branch. The
     * login label opens the chooser with a null listener, so the result shows only through
     * refreshUserInfo.
     */
    @Override
    public void onClick(View v) {
        if (v == signText) {
            this.showSignInDialog();
        } else if (v == loginText) {
            showThirdPartyLoginDialog((Activity) getContext(), null);
        } else if (v == categoryLayout) {
            Intent intent = new Intent(getContext(), CategoryActivity.class);
            getContext().startActivity(intent);
        } else if (v == passwordLayout) {
            Intent intent = new Intent(getContext(), SetPasswordActivity.class);
            getContext().startActivity(intent);
        } else if (v == excelLayout) {
            Intent intent = new Intent(getContext(), ExportToExcelActivity.class);
            getContext().startActivity(intent);
        } else if (v == commentLayout) {
            // Opens the store page for the package name cached in ScreenUtil. startActivity throws
            // when no installed app handles the market URI, and the catch turns that into a toast.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + ScreenUtil.packageName));
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToastUtil.show("您的手机上没有安装Android应用市场");
                e.printStackTrace();
            }
        } else if (v == shareLayout) {

            // The share link is built from this app's package name, the title from app_name and
            // the description from app_name plus a slogan. The int array 1 to 4 is passed to
            // SharePopup as its target list, and the popup is anchored to the share row.
            String url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + getContext().getPackageName();
            SharePopup.showShareDialog(shareLayout, new int[] { 1, 2, 3, 4 }, url,
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.app_name) + "，简单快乐每一天", "http://p19.qhimg.com/t0183a739295246e337.png");

        } else if (v == adviceLayout) {
            // A fresh FeedbackAgent opens the default feedback thread, then sets a fixed contact
            // label on that thread.
            FeedbackAgent agent = new FeedbackAgent(getContext());
            agent.startDefaultThreadActivity();

            agent.getDefaultThread().setContact("来自女生记账");

        } else if (v == onlineServiceLayout) {

            // The chat URI is launched only when the com.tencent.mobileqq package is installed;
            // otherwise a toast asks the user to install QQ.
            if (!MoneyFormatter.isAppInstalled(getContext(), "com.tencent.mobileqq")) {
                ToastUtil.show("请先安装QQ！");
            }else {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
            }
        } else if (v == helpLayout) {
            Intent intent = new Intent(getContext(), HelpActivity.class);
            getContext().startActivity(intent);
        } else if (v == aboutLayout) {
            Intent intent = new Intent(getContext(), AboutActivity.class);
            getContext().startActivity(intent);
        } else if (v == logoutLayout) {
            // The session is cleared first, so refreshUserInfo switches the header to logged-out
            // and hides this logout row; the main activity then redraws its views.
            CloudSession.logout();
            refreshUserInfo();
            refresh();
            BillMainActivity.instance.refreshViews();
        }

    }

}
