/*
 * Shows a phone-number dialog that requests an SMS code, counts down before another request is
 * allowed, and checks the entered code with AnswerService. showBindDialog then saves the number on
 * the current user through AccountHelper.bindPhoneNumber, while showVerifyDialog only reports
 * "success" to its caller. Both run on one singleton and share its smsButton, countdown and last
 * requested number. Opening a dialog therefore repoints the handler at that dialog's button, and a
 * number requested in either dialog is what the next unlock compares against.
 */
package com.melmerix.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.callback.ResponseCallback;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.forum.R;

import org.json.JSONException;
import org.json.JSONObject;

// 手机绑定对话框
public class PhoneBinder
{
    // 构造
    private PhoneBinder() {}

    // 单例
    public static PhoneBinder getInstance()
    {
        // Holder is loaded on the first call, so the instance is created lazily and only once,
        // following class-initialization rules.
        return Holder.instance;
    }

    // 构造单例
    private static class Holder
    {
        private static PhoneBinder instance = new PhoneBinder();
    }

    /**
     * Assigned by whichever dialog was built last; the handler always updates this field's current
     * button, not necessarily the one the countdown started on.
     */
    private Button smsButton;

    /**
     * Seconds left before another code can be requested; reset to 60 only when a countdown runs
     * out.
     */
    private int countdownSeconds = 60;
    // 1: 倒计时每秒一次, 2: 验证码请求已返回
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2 arrives once per send response and starts the ticks; each message 1 either
            // schedules the next tick or ends the countdown.
            switch (msg.what) {
                case 1:
                    // Trace: message 2 shows "60s"; the ticks then show 59s down to 0s, and the
                    // tick after 0s restores the label and re-enables the button, about 61 seconds
                    // after the response.
                    if (PhoneBinder.this.countdownSeconds > 0)
                    {
                        countdownSeconds -= 1;
                        smsButton.setText(countdownSeconds + "s");
                        messageHandler.sendEmptyMessageDelayed(1, 1000L);
                    }
                    else
                    {
                        countdownSeconds = 60;
                        smsButton.setText("获取验证码");
                        smsButton.setEnabled(true);
                    }
                    break;
                case 2:
                    // obj is the mobile value from the send response, or empty when that key is
                    // missing or the JSON fails to parse. An empty value only adds a failure
                    // toast; the countdown still starts.
                    if(msg.obj.toString().isEmpty()) {
                        ToastUtil.show("短信验证码发送失败，请稍后再试");
                    }
                    // Keeps the button disabled for the countdown; it was already disabled when
                    // the request was sent.
                    smsButton.setEnabled(false);
                    smsButton.setText(countdownSeconds+ "s");
                    messageHandler.sendEmptyMessageDelayed(1, 1000L);

                    break;
            }

        }
    };

    /**
     * The number whose code was last requested. It starts empty, is set only when a send response
     * arrives, and persists on the singleton across dialogs.
     */
    private String phoneNumber = "";

    // 显示绑定手机对话框
    public boolean showBindDialog(Activity activity) {
        // Each call builds a fresh dialog and views but rebinds the shared smsButton field to this
        // dialog's button.
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View v = LayoutInflater.from(activity).inflate(R.layout.view_bind_phone, null);
        final EditText phoneInput = (EditText) v.findViewById(R.id.etLoginName);
        final EditText codeInput = (EditText) v.findViewById(R.id.etSmsCode);
        smsButton = (Button) v.findViewById(R.id.btnSmdcode);
        smsButton.setOnClickListener(new ClickListener()
        {
            @Override
            public void onViewClick(View v)
            {
                // Focus moves to the code field even when the number fails validation.
                codeInput.requestFocus();
                String phoneNumber = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phoneNumber))
                {
                    ToastUtil.show("请输入手机号");
                }
                else if (!MoneyFormatter.isPhoneNumber(phoneNumber))
                {
                    ToastUtil.show("请输入正确手机号");
                }
                else
                {
                    // Disabled before the request so repeated taps don't send more codes; only the
                    // end of the countdown re-enables it.
                    smsButton.setEnabled(false);
                    final String phone = phoneNumber;
                    AnswerService.sendVerifyCode(phoneNumber, new ResponseCallback()
                    {
                        @Override
                        public void onResponse(Object response) {
                            // Records the number that was sent, not the field's later text, so
                            // editing the field after requesting a code makes unlock show the
                            // mismatch toast.
                            PhoneBinder.this.phoneNumber = phone;
                            String str = response.toString();
                            String sentTo = "";
                            try
                            {
                                JSONObject jsonObject = new JSONObject(str);
                                if (jsonObject.has("mobile"))
                                {
                                    sentTo = jsonObject.getString("mobile");
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            Message message = messageHandler.obtainMessage();
                            message.what = 2;
                            message.obj = sentTo;
                            messageHandler.sendMessage(message);
                        }
                    });
                }
            }
        });
        Button btnLogin = (Button) v.findViewById(R.id.btnLogin);
        btnLogin.setText("解锁");
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneInput.getText().toString();
                String verifyCode = codeInput.getText().toString();
                // Unlock needs a non-empty code and a typed number exactly equal to the stored
                // one; before any send response the stored value is empty.
                if (TextUtils.isEmpty(verifyCode))
                {
                    ToastUtil.show("请输入验证码");
                }
                else if (!phoneNumber.equals(PhoneBinder.this.phoneNumber))
                {
                    ToastUtil.show("验证失败，手机号不匹配！");
                }
                else
                {
                    AnswerService.checkVerifyCode(phoneNumber, verifyCode, new ResponseCallback()
                    {
                        @Override
                        public void onResponse(Object response) {
                            // Only the exact string "success" counts; any other response,
                            // including null, shows the wrong-code toast.
                            if ("success".equals(response))
                            {
                                // bindPhoneNumber does nothing when not logged in, in which case
                                // neither toast appears and the dialog stays open.
                                AccountHelper.bindPhoneNumber(phoneNumber, new SaveCallback() {
                                    @Override
                                    public void done(AVException exception) {
                                        if (exception == null)
                                        {
                                            ToastUtil.show("绑定成功！");
                                            dialog.dismiss();
                                        }
                                        else if (exception.getCode() == 214)
                                        {
                                            AVUser.getCurrentUser().setMobilePhoneNumber("");
                                            ToastUtil.show("绑定失败,手机号已绑定其他账号！");
                                        }
                                        else
                                        {
                                            AVUser.getCurrentUser().setMobilePhoneNumber("");
                                            ToastUtil.show("绑定失败!");
                                        }
                                    }
                                });
                            }
                            else
                            {
                                ToastUtil.show("验证失败，验证码错误！");
                            }
                        }
                    });

                }
            }
        });
        // Tapping the root view dismisses the dialog, in addition to touches outside it.
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Width is four fifths of the screen width (for example, 1080 gives 864); height is 195 dp
        // converted to pixels.
        params.width = (ScreenUtil.screenWidth * 4 / 5);
        params.height = DensityUtil.dp2px(195.0F);
        dialog.onWindowAttributesChanged(params);
        window.setWindowAnimations(R.style.PopdownAnimation);
        // Shown after 200 ms only if the activity is not finishing; the method returns true
        // immediately either way.
        BaseApplication.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!activity.isFinishing())
                {
                    dialog.show();
                }
            }
        }
                , 200L);
        return true;
    }

    // 显示验证手机对话框，验证通过后回调 "success"
    public boolean showVerifyDialog(Activity activity,final ResponseCallback responseCallback) {
        // Uses the same layout, send flow and countdown as showBindDialog, but a correct code only
        // dismisses and calls back; nothing is saved on the user.
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View v = LayoutInflater.from(activity).inflate(R.layout.view_bind_phone, null);
        final EditText phoneInput = (EditText) v.findViewById(R.id.etLoginName);
        final EditText codeInput = (EditText) v.findViewById(R.id.etSmsCode);
        smsButton = (Button) v.findViewById(R.id.btnSmdcode);
        smsButton.setOnClickListener(new ClickListener()
        {
            @Override
            public void onViewClick(View v)
            {
                codeInput.requestFocus();
                String phoneNumber = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phoneNumber))
                {
                    ToastUtil.show("请输入手机号");
                }
                else if (!MoneyFormatter.isPhoneNumber(phoneNumber))
                {
                    ToastUtil.show("请输入正确手机号");
                }
                else
                {
                    smsButton.setEnabled(false);
                    final String phone = phoneNumber;
                    AnswerService.sendVerifyCode(phoneNumber, new ResponseCallback()
                    {
                        @Override
                        public void onResponse(Object response) {
                            // Writes the same shared field as the bind dialog, so a code requested
                            // here also sets the number the bind dialog's unlock compares against.
                            PhoneBinder.this.phoneNumber = phone;
                            String str = response.toString();
                            String sentTo = "";
                            try
                            {
                                JSONObject jsonObject = new JSONObject(str);
                                if (jsonObject.has("mobile"))
                                {
                                    sentTo = jsonObject.getString("mobile");
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            Message message = messageHandler.obtainMessage();
                            message.what = 2;
                            message.obj = sentTo;
                            messageHandler.sendMessage(message);
                        }
                    });
                }
            }
        });
        Button btnLogin = (Button) v.findViewById(R.id.btnLogin);
        btnLogin.setText("解锁");
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneInput.getText().toString();
                String verifyCode = codeInput.getText().toString();
                if (TextUtils.isEmpty(verifyCode))
                {
                    ToastUtil.show("请输入验证码");
                }
                else if (!phoneNumber.equals(PhoneBinder.this.phoneNumber))
                {
                    ToastUtil.show("验证失败，手机号不匹配！");
                }
                else
                {
                    AnswerService.checkVerifyCode(phoneNumber, verifyCode, new ResponseCallback()
                    {
                        @Override
                        public void onResponse(Object response) {
                            if ("success".equals(response))
                            {
                                // Dismisses before calling back, and a null responseCallback is
                                // allowed. A wrong code never calls back, so the caller only hears
                                // about success.
                                dialog.dismiss();
                                if (responseCallback != null) {
                                    responseCallback.onResponse("success");
                                }
                            }
                            else
                            {
                                ToastUtil.show("验证失败，验证码错误！");
                            }
                        }
                    });

                }
            }
        });
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Same sizing as the bind dialog: four fifths of the screen width and 195 dp tall.
        params.width = (ScreenUtil.screenWidth * 4 / 5);
        params.height = DensityUtil.dp2px(195.0F);
        dialog.onWindowAttributesChanged(params);
        window.setWindowAnimations(R.style.PopdownAnimation);
        // Delayed show with the same finishing check; the true return value does not mean the
        // dialog is visible yet.
        BaseApplication.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!activity.isFinishing())
                {
                    dialog.show();
                }
            }
        }
                , 200L);
        return true;
    }
}
