/*
 * Composes a reply to one post from typed text plus picked, cropped images, which sit in the
 * editor as img tag text drawn by an ImageSpan. On submit, sensitive words are filtered, the
 * recorded image tags are stripped, and the remaining text goes to a remote text check on a worker
 * thread. On the UI thread a CommentModel is then built, given a status from the check's verdict,
 * and saved through CloudRepository. A saved comment returns to the caller as RESULT_OK with the
 * "comment" extra. onActivityResult and the submit handler share insertedImages, so the check sees
 * text only.
 */
package com.melmerix.forum.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.base.util.BottomLayoutHelper;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.sensitive.SensitiveWordFilter;
import com.melmerix.forum.R;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.forum.net.HttpUtils;
import com.melmerix.forum.net.ImageSpanUtils;
import com.melmerix.forum.view.ScrollEditText;
import com.melmerix.util.ImageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WriteCommentActivity extends BaseSwipeBackActivity {
    private ImageView backView;
    private TextView titleView;
    private TextView submitView;
    private ScrollEditText contentEdit;
    private InputMethodManager inputManager;
    private ImageView picView;

    private CommentClickListener clickListener = new CommentClickListener();
    /**
     * The pick and crop steps come back to onActivityResult under request codes 0 to 3.
     */
    private View.OnClickListener picClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == picView) {
                ImageHelper.showPickImageDialog(WriteCommentActivity.this);
            }
        }
    };

    /**
     * Set from the "post" extra in onCreate; the submit path reads its author, anonymous flag and
     * objectId.
     */
    private PostModel post;

    /**
     * The exact tag strings that onActivityResult inserted, removed from the text before the
     * content check.
     */
    private List<String> insertedImages = new ArrayList<String>();
    /**
     * Holds the text sent to the check: the filtered reply with every recorded tag removed. The
     * saved comment uses the filtered text with its tags kept.
     */
    private String content = "";

    private void initViews() {
        backView = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView)findViewById(R.id.tvTitle);
        submitView = (TextView)findViewById(R.id.tvEdit);
        submitView.setText("回帖");
        contentEdit = (ScrollEditText)findViewById(R.id.etSaveContent);
        picView = (ImageView)findViewById(R.id.send_pic);
    }

    private void initInput() {
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        titleView.setText("");
        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        BottomLayoutHelper helper = new BottomLayoutHelper(WriteCommentActivity.this, findViewById(R.id.bottom_layout));
        helper.attach();
    }

    private void setListeners() {
        backView.setOnClickListener(clickListener);
        submitView.setOnClickListener(clickListener);
        contentEdit.setOnClickListener(clickListener);
        picView.setOnClickListener(picClickListener);
    }

    private class CommentClickListener extends ClickListener {
        @Override
        public void onViewClick(View v) {
            if (v == backView) {
                inputManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                onBackPressed();
            }else if (v == submitView) {
                // A reply made only of whitespace counts as empty.
                if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
                    ToastUtil.show("你还没有回复哦~");
                }else {
                    final String filtered = SensitiveWordFilter.filter(contentEdit.getText().toString().trim());
                    content = filtered;
                    //检测时只用文字和换行，去掉图片标签
                    if (insertedImages != null && insertedImages.size() > 0) {
                        for (String html : insertedImages) {
                            content = content.replace(html, "");
                        }
                    }
                    showLoading("正在回复...");
                    inputManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

                    // The check runs on a worker thread, and every UI change from it goes through
                    // BaseApplication.runOnUiThread.
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            HashMap<String, String> querys = new HashMap<String, String>();
                            JSONObject object = new JSONObject();
                            try {
                                // The request body holds accessKey, type "FORUM", and a data
                                // object with the text and the current user's objectId as tokenId.
                                object.put("accessKey", "YOUR_ACCESS_KEY");
                                object.put("type", "FORUM");
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("text", content);
                                dataObj.put("tokenId", AVUser.getCurrentUser().getObjectId());
                                object.put("data", dataObj);
                                HttpResponse response = HttpUtils.post("https://api-sh.fengkongcloud.com", "/v2/saas/anti_fraud/text", "POST", headers, querys, object.toString());
                                if (response.getStatusLine().getStatusCode() == 200) {
                                    String res = EntityUtils.toString(response.getEntity());
                                    JSONObject jsonObject = new JSONObject(res);
                                    if (jsonObject.has("detail")) {
                                        // Using getString and then a fresh parse accepts detail
                                        // whether it arrives as a nested object or as a
                                        // JSON-encoded string.
                                        JSONObject detailObj = new JSONObject(jsonObject.getString("detail"));
                                        boolean valid = true;
                                        // Only a riskType that is present and equal to 0 passes. A
                                        // missing riskType or any other value gives status 2
                                        // instead of 0, and the comment is still saved.
                                        if (detailObj.has("riskType") && detailObj.getInt("riskType") == 0) {
                                            valid = true;
                                        }else {
                                            valid = false;
                                        }
                                        final boolean finalValid = valid;
                                        BaseApplication.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final CommentModel model = new CommentModel();
                                                model.anonymous = false;
                                                model.content = filtered;
                                                model.author = AVUser.getCurrentUser();
                                                // && binds tighter than ||, so the reply is
                                                // anonymous when the post has no author, or when the
                                                // replier wrote the post and the post was anonymous.
                                                if (post.author == null || model.author.getObjectId().equals(post.author.getObjectId()) && post.anonymous) {
                                                    model.anonymous = true;
                                                }
                                                // The reply target and post link come from the post
                                                // passed in; the timestamp is the device time when
                                                // the check answered.
                                                model.replyTo = post.author;
                                                model.timestamp = System.currentTimeMillis();
                                                // replyModel 为 "PostModel" 时代表回帖，replyId 是 post 的 id
                                                model.replyModel = "PostModel";
                                                model.replyId = post.objectId;
                                                model.post = post;
                                                if (finalValid) {
                                                    model.status = 0;
                                                }else model.status = 2;
                                                showLoading("正在提交评论...");
                                                CloudRepository.saveComment(model, new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        dismissLoading();
                                                        // On a save failure the activity stays open with the
                                                        // text intact, so the user can submit again.
                                                        if (e == null) {
                                                            Intent in = new Intent();
                                                            in.putExtra("comment", model);
                                                            setResult(RESULT_OK, in);
                                                            finish();
                                                        }else {
                                                            ToastUtil.show("回帖失败：" + e.getMessage());
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        // Returning here keeps a successful check from reaching
                                        // the throw below; the save continues on the UI thread.
                                        return;
                                    }
                                }
                                // 其他状态码或没有 detail 的结果按服务异常处理
                                throw new IOException("text check answered " + response.getStatusLine().getStatusCode());
                            } catch (Exception e) {
                                // Non-200 answers, a missing detail, JSON errors and I/O failures
                                // all end here with the same service-error toast, and nothing is
                                // saved.
                                e.printStackTrace();
                                BaseApplication.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();ToastUtil.show("服务异常，请稍后重试！");
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 and 3 crop the URI returned in data, and 1 crops ImageHelper.cameraUri. Code 2
        // is the crop result, which is loaded and inserted into the editor.
        switch (requestCode) {
            case 0:
            case 3:
                if (resultCode != RESULT_CANCELED) {
                    ImageHelper.cropImage(WriteCommentActivity.this, data.getData());
                }
                break;
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    ImageHelper.cropImage(WriteCommentActivity.this, ImageHelper.cameraUri);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Bitmap cropedImage = null;
                    try {
                        // A failed load or save stops with a toast, and break leaves the switch,
                        // so nothing is inserted.
                        cropedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageHelper.cropUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.show("错误：" + e.getMessage());
                        break;
                    }
                    String path = ImageHelper.saveBitmap(cropedImage);
                    if (path == null) {
                        ToastUtil.show("图片保存失败");
                        break;
                    }

                    ImageSpan imgSpan = ImageSpanUtils.loadImageSpan(WriteCommentActivity.this, path);
                    // The span covers the whole tag, so the editor draws the image while the text,
                    // and later the saved content, carries the tag.
                    SpannableString spanString = new SpannableString("<img src=\"file://" + path + "\"/>");
                    spanString.setSpan(imgSpan, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    Editable editable = this.contentEdit.getEditableText();
                    int pos = contentEdit.getSelectionStart();
                    // The cursor is used only when it falls inside the text; -1 or the end both
                    // append. For example, "ab" with the cursor at 1 becomes "a", the tag, a
                    // newline, then "b".
                    if (pos >= 0 && pos < editable.length()) {
                        editable.insert(pos, spanString);
                    }else {
                        editable.append(spanString);
                    }
                    // getSpanEnd finds where the tag ended up after insertion, so the newline
                    // follows the image wherever it was placed.
                    editable.insert(editable.getSpanEnd(imgSpan), "\n");
                    if (insertedImages == null) {
                        insertedImages = new ArrayList<String>();
                    }
                    // The stored string equals the inserted tag text, which is what lets the
                    // submit handler strip it with replace.
                    insertedImages.add(spanString.toString());
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_answer);
        // post must be read before any submit. initViews must come before initInput and
        // setListeners, which use the view fields.
        post = getIntent().getExtras().getParcelable("post");
        initViews();
        initInput();
        setListeners();
    }
}
