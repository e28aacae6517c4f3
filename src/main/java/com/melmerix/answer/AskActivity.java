/*
 * Lets a signed-in user write and post a new question. onCreate builds the editor and calls
 * LoginGuard; the send button then checks for text and a current AVUser, builds a QuestionModel
 * from the filtered, trimmed text and saves it through AnswerService. On success the screen
 * returns RESULT_OK after 500 ms, which MyQuestionListActivity uses to reload its list.
 */
package com.melmerix.answer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.answer.model.QuestionModel;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.sensitive.SensitiveWordFilter;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;

public class AskActivity extends BaseSwipeBackActivity implements View.OnClickListener, AccountSelectListener {

    private ImageView backButton;
    private TextView sendButton;
    private EditText editText;

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == sendButton) {
            // The checks run in order, so when the text is empty and the session has expired only
            // the empty-text message appears.
            if (TextUtils.isEmpty(editText.getText().toString())) {
                ToastUtil.show("您还没有提出问题");
            } else if (AVUser.getCurrentUser() == null) {
                ToastUtil.show("登录过期，请重新登录后提问");
            } else {
                // The sensitive-word filter receives the trimmed text, so leading and trailing
                // spaces are removed before filtering and saving.
                String content = SensitiveWordFilter.filter(editText.getText().toString().trim());
                QuestionModel question = new QuestionModel();

                // 索引标记
                question.tag = ScreenUtil.appTag;
                // 标记提问人
                question.user = AVUser.getCurrentUser();
                // 标记问题
                question.content = content;
                // 问题标记为未回答
                question.answered = false;
                // 允许发表答案
                question.allowAnswer = true;
                question.updateTime = System.currentTimeMillis();
                // 创建时间
                question.createTime = System.currentTimeMillis();

                // The loading dialog covers the save; done dismisses it before either branch, so a
                // failure does not leave it on screen.
                showLoading("正在发表...");
                AnswerService.saveQuestion(question, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        dismissLoading();
                        if (e == null) {
                            ToastUtil.show("提问成功！");
                            // 延迟500ms后关闭
                            BaseApplication.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, 500);
                        } else {
                            ToastUtil.show("提问失败" + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        // 未登录，必须登录后才能提问
        LoginGuard.requireLogin(this, this);

        editText = (EditText) findViewById(R.id.edit);
        editText.setLongClickable(false);
        backButton = (ImageView) findViewById(R.id.imgBack);
        sendButton = (TextView) findViewById(R.id.tvSend);

        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onAccountSelected(String account, int code) {

    }
}
