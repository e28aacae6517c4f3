/*
 * Lets the user draw a new gesture password, clear the stored one, or just verify it. onCreate
 * reads the check-only extra and, when a gesture is stored, enters the old-password state.
 * GestureLockViewGroup then reports matches to the event listener and newly drawn gestures to the
 * setting listener. The waitingForOldPassword flag is shared between the match callback and the
 * reset button: a correct old gesture clears the flag and wipes the stored gesture so a new one
 * can be drawn, and until then the reset button does not clear anything.
 */
package com.melmerix.bill.module.settings.password;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.syd.oden.gesturelock.view.GestureLockViewGroup;
import com.syd.oden.gesturelock.view.GesturePasswordStore;
import com.syd.oden.gesturelock.view.listener.GestureEventListener;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;
import com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener;

/**
 * Sets the gesture password. If one is already stored, the old one must be drawn before a new one
 * can be set or the stored one cleared. Opened with {@link #EXTRA_CHECK_ONLY}, it only checks the
 * stored gesture: a match sets RESULT_OK and finishes.
 */
public class SetPasswordActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    public static final String EXTRA_CHECK_ONLY = "check_only";

    private ImageView backButton;
    private GestureLockViewGroup gestureLockView;
    private TextView stateText;
    private TextView resetButton = null;
    /**
     * Neutral text color for prompts; errors switch the label to red.
     */
    private int normalColor = 0xff666666;
    /**
     * True from promptOldPassword until the old gesture is matched; while true, the reset button
     * is blocked.
     */
    private boolean waitingForOldPassword = false;
    private boolean checkOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        stateText = (TextView) findViewById(R.id.tv_state);
        resetButton = (TextView) findViewById(R.id.tv_reset);
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        initViews();
        // Runs before checkOnly is read. It only sets text when nothing is stored; otherwise
        // promptOldPassword overwrites the label.
        updateStateText();

        checkOnly = getIntent().getBooleanExtra(EXTRA_CHECK_ONLY, false);
        // The listeners read checkOnly only when a gesture is drawn, so assigning it after they
        // were attached is enough.
        if (GesturePasswordStore.hasPassword(this)) {
            promptOldPassword();
            if (checkOnly) {
                stateText.setText("请输入手势密码解锁!");
            }
        }
    }

    private void initViews() {
        gestureLockView = (GestureLockViewGroup) findViewById(R.id.gesturelock);
        initGestureEventListener();
        initSettingListener();
        initUnmatchedExceedListener();
    }

    private void initGestureEventListener() {
        gestureLockView.setGestureEventListener(new GestureEventListener() {
            @Override
            public void onGestureEvent(boolean matched) {
                // A mismatch only shows an error. In check-only mode a match returns RESULT_OK.
                // Otherwise, a match in the old-password state clears the stored gesture so a new
                // one can be drawn.
                if (!matched) {
                    stateText.setTextColor(Color.RED);
                    stateText.setText("手势密码错误");
                } else if (checkOnly) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    if (waitingForOldPassword) {
                        waitingForOldPassword = false;
                        ToastUtil.show("请重新绘制手势密码");
                        resetGesture();
                    } else {
                        stateText.setTextColor(normalColor);
                        stateText.setText("手势密码正确");
                    }
                }
            }
        });
    }

    private void initSettingListener() {
        gestureLockView.setGesturePasswordSettingListener(new GesturePasswordSettingListener() {
            @Override
            public boolean onFirstInputComplete(int passwordLength) {
                // Returning false rejects the first drawing; more than 3 means at least 4 points,
                // so a 3-point gesture is refused.
                if (passwordLength > 3) {
                    stateText.setTextColor(normalColor);
                    stateText.setText("再次绘制手势密码");
                    return true;
                } else {
                    stateText.setTextColor(Color.RED);
                    stateText.setText("最少连接4个点，请重新输入!");
                    return false;
                }
            }

            @Override
            public void onSuccess() {
                stateText.setTextColor(normalColor);
                ToastUtil.show("密码设置成功!");
                stateText.setText("请输入手势密码解锁!");
                // The activity closes as soon as the second drawing matches the first.
                finish();
            }

            @Override
            public void onFail() {
                stateText.setTextColor(Color.RED);
                stateText.setText("与上一次绘制不一致，请重新绘制");
            }

        });
    }

    private void initUnmatchedExceedListener() {
        // This callback fires once the drawn gesture has failed to match 3 times; it only changes
        // the label.
        gestureLockView.setGestureUnmatchedExceedListener(3, new GestureUnmatchedExceedListener() {
            @Override
            public void onUnmatchedExceedBoundary() {
                stateText.setTextColor(Color.RED);
                stateText.setText("错误次数过多，请稍后再试!");
            }
        });
    }

    private void updateStateText() {
        if (!GesturePasswordStore.hasPassword(this)) {
            stateText.setTextColor(normalColor);
            stateText.setText("绘制手势密码");
        }
    }

    /**
     * Clears the stored gesture through the view, shows the draw prompt again since nothing is
     * stored now, then clears what is drawn.
     */
    private void resetGesture() {
        gestureLockView.clearPassword();
        updateStateText();
        gestureLockView.resetView();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == resetButton) {
            // While the old gesture has not yet been drawn, the reset is refused and the prompt is
            // repeated.
            if (waitingForOldPassword) {
                stateText.setTextColor(normalColor);
                stateText.setText("请输入原手势密码");
                ToastUtil.show("请先输入原手势密码");
                return;
            }
            resetGesture();
            ToastUtil.show("密码已清除");
        }
    }

    void promptOldPassword() {
        waitingForOldPassword = true;
        stateText.setTextColor(normalColor);
        stateText.setText("请输入原手势密码");
        // Redraws the gesture view after a 100 ms delay, posted through AppContext.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                gestureLockView.resetView();
            }
        }, 100);
    }
}
