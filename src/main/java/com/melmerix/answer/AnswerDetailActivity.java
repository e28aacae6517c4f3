/*
 * Shows one answer under its question and lets the user like it once. onCreate reads the "answer"
 * and "question" parcelables from the intent extras, records a view of the answer through
 * AnswerService, finds the views, renders both texts through ImageHelper and then binds the
 * answerer's avatar and nickname. The like row's icon, label and clickability come from
 * updateLikeState. onCreate applies it when LocalPrefs already holds a value for this answer, and
 * onClick applies it right after sending a like.
 */
package com.melmerix.answer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.answer.api.AnswerService;
import com.melmerix.answer.cache.LocalPrefs;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AnswerDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView userIcon;
    private TextView usernameView;
    private TextView likeView;

    private BaseModel question;
    private BaseModel answer;

    private RelativeLayout likeLayout;
    private RelativeLayout answerLayout;

    private TextView titleView;
    private TextView contentView;

    /**
     * Passing false also makes the like row unclickable, so a second tap cannot send another like.
     */
    public void updateLikeState(boolean canLike) {
        likeLayout.setClickable(canLike);
        if (canLike) {
            Drawable likeIcon = getResources().getDrawable(R.drawable.discuss_zan_normal);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so each icon gets
            // a 25dp square before it is attached; every icon on this screen uses the same size
            // and the same 5dp gap.
            likeIcon.setBounds(0, 0, DensityUtil.dp2px(25.0F), DensityUtil.dp2px(25.0F));// 设置边界
            likeView.setCompoundDrawablePadding(DensityUtil.dp2px(5.0F));
            likeView.setCompoundDrawables(likeIcon, null, null, null);// 设置左图标
            likeView.setText("赞一个");
        } else {
            Drawable likeIcon = getResources().getDrawable(R.drawable.discuss_zan_click);
            likeIcon.setBounds(0, 0, DensityUtil.dp2px(25.0F), DensityUtil.dp2px(25.0F));// 设置边界
            likeView.setCompoundDrawablePadding(DensityUtil.dp2px(5.0F));
            likeView.setCompoundDrawables(likeIcon, null, null, null);// 设置左图标
            likeView.setText("已赞过");
        }
    }

    /**
     * Must run after onCreate has read answer and looked up userIcon and usernameView, since it
     * dereferences all three.
     */
    public void bindAnswer() {
        // 显示头像
        ImageLoader.getInstance().displayImage(AccountHelper.getAvatarUrl(answer.user), userIcon, ImageDisplayOptions.defaultAvatarOptions());
        usernameView.setText(AccountHelper.getNickname(answer.user));
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == likeLayout) {
            // The row is locked and shown as liked as soon as the request is sent, without waiting
            // for any result from AnswerService.
            AnswerService.likeAnswer(answer.objectId);
            updateLikeState(false);
        } else if (v == answerLayout) {
            // 回复暂无操作
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras must be present: answer.objectId is used two lines down and question.content
        // when the title is filled. AnswerListActivity and MyAnswerListActivity both put the two
        // keys.
        answer = getIntent().getExtras().getParcelable("answer");
        question = getIntent().getExtras().getParcelable("question");

        // Runs on every creation of this activity, before the layout or any view exists.
        AnswerService.recordAnswerView(answer.objectId);
        setContentView(R.layout.activity_answer_detail);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        usernameView = (TextView) findViewById(R.id.username);
        likeLayout = (RelativeLayout) findViewById(R.id.likeLayout);
        answerLayout = (RelativeLayout) findViewById(R.id.answerLayout);

        likeLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
        answerLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
        // 隐藏回复入口
        answerLayout.setVisibility(View.GONE);

        likeLayout.setOnClickListener(this);
        answerLayout.setOnClickListener(this);

        likeView = (TextView) findViewById(R.id.like);
        TextView answerHerView = (TextView) findViewById(R.id.answerher);
        // The like row starts in the not-yet-liked look; the check at the end of onCreate switches
        // it when this answer was liked before.
        Drawable likeIcon = getResources().getDrawable(R.drawable.discuss_zan_normal);
        likeIcon.setBounds(0, 0, DensityUtil.dp2px(25.0F), DensityUtil.dp2px(25.0F));// 设置边界
        likeView.setCompoundDrawablePadding(DensityUtil.dp2px(5.0F));
        likeView.setCompoundDrawables(likeIcon, null, null, null);// 设置左图标

        Drawable answerIcon = getResources().getDrawable(R.drawable.discuss_gegntie);
        answerIcon.setBounds(0, 0, DensityUtil.dp2px(25.0F), DensityUtil.dp2px(25.0F));// 设置边界
        answerHerView.setCompoundDrawablePadding(DensityUtil.dp2px(5.0F));
        answerHerView.setCompoundDrawables(answerIcon, null, null, null);// 设置左图标

        titleView = (TextView) findViewById(R.id.title_question);
        ImageHelper.loadImagesIntoText(titleView, question.content, true, null);
        contentView = (TextView) findViewById(R.id.content);
        ImageHelper.loadImagesIntoText(contentView, this.answer.content, true, null);
        bindAnswer();

        // A non-empty stored string under "answer_like_" plus the answer id means the answer
        // counts as liked. For id abc the key is "answer_like_abc". In that case the row opens
        // locked and shows the liked icon and label.
        if (!TextUtils.isEmpty(LocalPrefs.get("answer_like_" + answer.objectId))) {
            updateLikeState(false);
        }
    }
}
