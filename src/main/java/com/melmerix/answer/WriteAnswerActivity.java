/*
 * Lets the user write a reply to a question or to an answer and save it. onCreate takes the target
 * from the "question" extra, or from the "answer" extra with replyType set to 1, and closes at
 * once if the target has no objectId. The send button filters the text, builds an AnswerModel for
 * the current user and saves it through AnswerService.saveAnswer with replyType and the target's
 * objectId, returning RESULT_OK on success. The picture button starts ImageHelper's pick flow.
 * onActivityResult sends gallery and camera results to cropping, then inserts the cropped image
 * into the text as an img tag shown through an ImageSpan.
 */
package com.melmerix.answer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.answer.model.AnswerModel;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.util.BottomLayoutHelper;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.sensitive.SensitiveWordFilter;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.forum.net.ImageSpanUtils;
import com.melmerix.forum.view.ScrollEditText;
import com.melmerix.util.ImageHelper;
import com.umeng.analytics.MobclickAgent;

public class WriteAnswerActivity extends BaseSwipeBackActivity {
    /**
     * The question or answer being replied to. Only its objectId is sent with the reply.
     */
    private BaseModel replyTo;
    private AnswerModel answer;

    /**
     * 0 when replying to a question and 1 when replying to an answer. The value is passed as is to
     * saveAnswer.
     */
    private int replyType = 0;

    /************************ view start***************************/
    private ImageView backButton;
    private TextView titleView;
    private TextView sendButton;
    private ScrollEditText editText;
    /** 键盘管理器 */
    private InputMethodManager inputMethodManager;
    private ImageView picButton;

    /************************ view end***************************/
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        sendButton = (TextView) findViewById(R.id.tvEdit);
        editText = (ScrollEditText) findViewById(R.id.etSaveContent);
        picButton = (ImageView) findViewById(R.id.send_pic);
    }

    private void setupViews() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        titleView.setText("回答");
        BottomLayoutHelper helper = new BottomLayoutHelper(this, findViewById(R.id.bottom_layout));
        helper.attach();
        // Text size is set in dp, so it does not follow the user's font scale.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        editText.setOnClickListener(clickListener);
        picButton.setOnClickListener(picClickListener);
    }

    @Override
    public void finish() {
        super.finish();
    }

    private class ReplyClickListener extends ClickListener {

        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                // The keyboard is hidden first, using the edit text's window token, before going
                // back.
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                onBackPressed();
            } else if (v == sendButton) {
                // Text is trimmed, passed through SensitiveWordFilter, then trimmed again for the
                // check, so a reply that is blank after filtering is refused. Image tags are plain
                // text in the editor, so a reply that holds only an image passes.
                String text = SensitiveWordFilter.filter(editText.getText().toString().trim());
                if (TextUtils.isEmpty(text.trim())) {
                    ToastUtil.show("你还没有回答哦~");
                    return;
                }

                AnswerModel model = new AnswerModel();
                model.category = ScreenUtil.appCategory;
                model.user = AVUser.getCurrentUser();
                model.content = text;
                model.read = false;
                model.enabled = true;
                // Create and update times are both set locally, in milliseconds.
                model.createTime = System.currentTimeMillis();
                model.updateTime = System.currentTimeMillis();
                showLoading("正在回复...");
                // replyTo.objectId is non-empty here, because onCreate finishes otherwise.
                AnswerService.saveAnswer(model, replyType, replyTo.objectId, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // The loading indicator closes on both success and failure.
                        dismissLoading();
                        if (e == null) {
                            // RESULT_OK is set before finish so the caller's onActivityResult sees
                            // it.
                            setResult(RESULT_OK);
                            ToastUtil.show("回复成功");
                            finish();
                        } else {
                            // On failure the screen stays open with the text still in place, so
                            // the user can send again.
                            ToastUtil.show("回复失败：" + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    private ReplyClickListener clickListener = new ReplyClickListener();
    private View.OnClickListener picClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == picButton) {
                ImageHelper.showPickImageDialog(WriteAnswerActivity.this);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Codes 0 and 3 both take the image URI from the returned intent. Any result other
            // than RESULT_CANCELED goes on to cropping.
            case 0: // 相册选取图片回调
            case 3:
                if (resultCode != RESULT_CANCELED)
                    ImageHelper.cropImage(this, intent.getData());
                break;
            case 1:// 拍照图片回调
                // The camera path crops from ImageHelper.cameraUri instead of from the intent.
                if (resultCode != RESULT_CANCELED)
                    ImageHelper.cropImage(this, ImageHelper.cameraUri);
                break;
            case 2://裁剪图片回调
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap;
                    try {
                        // The crop output is read back from ImageHelper.cropUri. If that fails,
                        // the error is shown and the break leaves the switch with nothing
                        // inserted.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageHelper.cropUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.show("错误：" + e.getMessage());
                        break;
                    }
                    final String path = ImageHelper.saveBitmap(bitmap);
                    if (path != null) {
                        ImageSpan span = ImageSpanUtils.loadImageSpan(this, path);
                        // The span covers the whole tag, so the editor shows the image while the
                        // text keeps the tag that is sent with the reply.
                        SpannableString ss = new SpannableString("<img src=\"file://" + path + "\"/>");
                        ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        Editable et = editText.getEditableText();
                        int start = editText.getSelectionStart();
                        // Inserts at the cursor when it lies inside the text. A cursor at the very
                        // end, or no selection at all, appends instead.
                        if (start >= 0 && start < et.length())
                            et.insert(start, ss);
                        else
                            et.append(ss);
                        // The newline goes right after the tag. With the cursor at 5 and a
                        // 40-character tag, the tag takes positions 5 to 44 and the newline lands
                        // at 45.
                        et.insert(start + ss.length(), "\n"); //插入换行
                    } else
                        ToastUtil.show("图片保存失败");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras must not be null. A "question" extra is taken before an "answer" extra.
        Parcelable data = getIntent().getExtras().getParcelable("question");
        if (data == null) {
            data = getIntent().getExtras().getParcelable("answer");
            replyType = 1;
        }
        replyTo = (BaseModel) data;
        // The early return comes before setContentView, so no views are bound for a target without
        // an objectId.
        if (TextUtils.isEmpty(replyTo.objectId)) {
            ToastUtil.show("该问题暂时不能回复");
            finish();
            return;
        }

        answer = new AnswerModel();
        setContentView(R.layout.activity_write_answer);
        bindViews();
        setupViews();
        bindListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics page tracking is paired across onPause and onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
