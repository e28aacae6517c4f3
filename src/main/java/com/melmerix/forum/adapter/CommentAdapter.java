/*
 * Feeds a list of comment rows from an in-memory list and binds each row's author, spanned text,
 * age, floor number and reply list. getView drives the work: setCommentText builds the text with
 * image spans and a touch listener, and bindReplies fills replies either from replyMap or once
 * CloudRepository hands back a result. Tapping an inline image calls showImageViewer, which builds
 * a fresh full-screen dialog whose pages come from the text view's ClickImageSpans; the click
 * handler then reads the dialog fields that call just set. Because list rows are recycled, the
 * dismiss listener and the delayed rebind read the position tag on the text view before rebinding
 * it.
 */
package com.melmerix.forum.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.AsyncCallback;
import com.melmerix.base.listener.PageChangeListener;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.Task;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.forum.R;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.net.ImageSpanUtils;
import com.melmerix.forum.span.ClickImageSpan;
import com.melmerix.forum.view.MyScrollLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Binds each comment row: author, text with tappable inline images, reply count, age and floor
 * number, plus a reply list loaded once per distinct content. Tapping an image opens a full-screen
 * pager built from that row's image spans.
 */
public class CommentAdapter extends BaseAdapter {
    /**
     * The four viewer fields below are overwritten on each showImageViewer call and refer only to
     * the most recently opened dialog; onImageClick must call showImageViewer before it reads
     * them.
     */
    private TextView pageIndicator;
    private Dialog dialog;
    private RelativeLayout dialogLayout;
    private MyScrollLayout scrollLayout;
    /**
     * Reply lists keyed by comment content text, not by id, so comments with identical text share
     * one cached list; entries stay for the adapter's lifetime, since clear() empties only
     * comments.
     */
    private HashMap<String,List<CommentModel>> replyMap = new HashMap<>();
    private ArrayList<CommentModel> comments = new ArrayList<>();

    public CommentModel getComment(int index) {
        return comments.get(index);
    }

    public void clear() {
        comments.clear();
    }

    public void addComment(CommentModel comment){
        if(comments == null) comments = new ArrayList<>();
        comments.add(comment);
    }

    /**
     * Removes only the first comment whose id (commentId) equals the argument, and does nothing if
     * none match.
     */
    public void removeComment(String commentId){
        for (int i=0; i < comments.size(); i++) {
            CommentModel comment = comments.get(i);
            if(comment.commentId.equals(commentId)){
                comments.remove(i);
                break;
            }
        }
    }

    public void addComments(List<CommentModel> list) {
        comments.addAll(list);
    }

    @Override
    public int getCount() {
        if (comments == null) {
            return 0;
        }
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds one viewer page that fills its parent and shows the span's own drawable scaled to
     * fit, so nothing is reloaded.
     */
    private ImageView createImageView(Context context, ImageSpan span) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(span.getDrawable());
        return imageView;
    }

    /**
     * Writes the bitmap to ImageSpanUtils.diarySavePath plus imgName, creating the folder first,
     * and returns the absolute path, or null when creating or writing the file throws IOException.
     * The caller must pass a BitmapDrawable.
     */
    private String saveImage(Context context, BitmapDrawable drawable, String imgName) {

        File diarySave = new File(ImageSpanUtils.diarySavePath);
        if (!diarySave.exists()) {
            diarySave.mkdirs();
        }
        Bitmap bitmap = drawable.getBitmap();
        File file = new File(ImageSpanUtils.diarySavePath + imgName);
        try {
            file.createNewFile();
            try (FileOutputStream outStream = new FileOutputStream(file)) {
                if (outStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);// 压缩图片，质量为50
                    outStream.flush();
                    outStream.close();
                }
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);//这个广播的目的就是更新图库，发了这个广播进入相册就可以找到你保存的图片了
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setCommentText(final int position, final TextView textView, final CommentModel comment){
        // The position tag lets later callbacks (the delayed rebind and the dialog's dismiss
        // listener) tell whether this recycled view still shows the same row.
        textView.setTag(position);
        textView.setText(ImageSpanUtils.buildImageSpans(textView, comment.content, new ClickImageSpan.OnImageClickListener() {
            @Override
            public void onImageClick(int index) {
                // The viewer is rebuilt from the spans currently in the text view on every tap,
                // then moved to the tapped image; for index 1 of three images the indicator reads
                // 2/3.
                showImageViewer(textView, (SpannedString)textView.getText());
                scrollLayout.setScreen(index);
                pageIndicator.setText(scrollLayout.getCurrentScreen() + 1 + "/" + scrollLayout.getChildCount());
                dialog.show();

                // After show(), the window gets bottom gravity and full width and height, and the
                // prepared layout becomes the dialog's content.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.BOTTOM;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.onWindowAttributesChanged(params);
                dialog.setContentView(dialogLayout);
            }
        }, new AsyncCallback() {
            @Override
            public void onDataChanged(Task task, Object o) {
                List<String> imageUrls = ModelConverter.parseImageUrls(comment.content);
                if(imageUrls == null) return;
                for (int i = 0; i< imageUrls.size(); i++){
                    String img = imageUrls.get(i);
                    if(img.contains("http")) return;
                }
                // rebind later if this view still shows the same position
                BaseApplication.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int tag = (int)textView.getTag();
                        if(position == tag) {
                            setCommentText(position, textView, comment);
                        }
                    }
                },100);
            }

            @Override
            public void onDataError(Task task, Exception e) {

            }
        }));
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps the touch point into text layout coordinates by removing the padding and
                // adding the scroll, then finds the character offset under it.
                TextView widget = (TextView) v;
                SpannedString buffer = (SpannedString) widget.getText();
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                ClickImageSpan[] image = buffer.getSpans(off, off, ClickImageSpan.class);
                // A ClickableSpan wins over an image span at the same offset. Every event over a
                // span returns true, not only the release, so the view keeps receiving the
                // gesture, and the click fires only on ACTION_UP; returning false elsewhere leaves
                // the touch to the list row.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    return true;
                } else if (image.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        image[0].dispatchClick(widget);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void showImageViewer(final TextView textView, final SpannedString buffer) {
        Context context = textView.getContext();
        // Each call makes a new dialog and new views and overwrites the fields, so only the latest
        // viewer is reachable through them.
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        dialogLayout = new RelativeLayout(context);
        scrollLayout = new com.melmerix.forum.view.MyScrollLayout(context);
        dialogLayout.addView(scrollLayout);

        scrollLayout.setBackgroundColor(0xFF000000);
        TextView saveView = new TextView(context);
        saveView.setText("保存");
        saveView.setTextColor(0xFFFFFFFF);
        saveView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        int padding = DensityUtil.dp2px(10);
        // If dp2px(10) returns 30, the vertical padding is 10 px and the margins are 60 px.
        saveView.setPadding(padding, padding / 3, padding, padding / 3);
        saveView.setBackgroundResource(R.drawable.bg_gray_corner_solid);
        LayoutParams saveParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The save button sits at the bottom right with margins twice the padding; the back button
        // takes the top left and the indicator the bottom left, with the same doubled margins.
        saveParams.setMargins(0, 0, padding * 2, padding * 2);
        dialogLayout.addView(saveView, saveParams);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages are added in the same getSpans order used below, so the current screen
                // index picks the matching span; saving on the third page writes the third span's
                // bitmap.
                ClickImageSpan[] image = buffer.getSpans(0, buffer.length(),ClickImageSpan.class);
                String filePath = saveImage(v.getContext(), (BitmapDrawable)image[scrollLayout.getCurrentScreen()].getDrawable(), System.currentTimeMillis()+".png");
                // The toast shows the failure text when saveImage returns null, otherwise the
                // saved path.
                ToastUtil.show(filePath==null?"图片保存失败":"图片已经保存至："+filePath);
            }
        });

        ImageView backView = new ImageView(context);
        backView.setImageResource(R.drawable.back);
        LayoutParams backParams = new LayoutParams(DensityUtil.dp2px(30), DensityUtil.dp2px(30));
        backParams.setMargins(padding * 2, padding * 2, 0, 0);
        dialogLayout.addView(backView, backParams);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        pageIndicator = new TextView(context);
        pageIndicator.setTextColor(0xFFFFFFFF);
        pageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        int indicatorPadding = DensityUtil.dp2px(10);
        pageIndicator.setPadding(indicatorPadding, indicatorPadding / 3, indicatorPadding, indicatorPadding / 3);
        pageIndicator.setBackgroundResource(R.drawable.bg_gray_corner_solid);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        indicatorParams.setMargins(indicatorPadding * 2, 0, 0, indicatorPadding * 2);
        dialogLayout.addView(pageIndicator, indicatorParams);

        scrollLayout.setPageListener(new PageChangeListener() {
            @Override
            public void onPageChange(int page) {
                // Pages are zero-based, so page 0 of 4 reads 1/4.
                pageIndicator.setText(page+1 + "/" + scrollLayout.getChildCount());
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reads the row from the tag and from comments at dismiss time, so it relies on
                // the list still holding that position.
                int position = (int)textView.getTag();
                CommentModel comment = getComment(position);
                setCommentText(position, textView, comment);
            }
        });

        // One page per ClickImageSpan in span order; tapping any page closes the viewer.
        ClickImageSpan[] image = buffer.getSpans(0, buffer.length(),ClickImageSpan.class);
        for (int i = 0; i < image.length; i++) {
            ImageView imageView = createImageView(context, image[i]);
            RelativeLayout layout = new RelativeLayout(context);
            layout.addView(imageView);
            scrollLayout.addView(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Precondition: getView has already set the reply layout's tag to the bound comment's content.
     * The layout is emptied first and refilled only when the tag still equals this comment's
     * content and cached replies exist, so a load that finishes after the row was rebound to other
     * content adds no rows.
     */
    private void bindReplies(final CommentModel comment, View itemView){
        final View triangle = itemView.findViewById(R.id.triangle);
        LinearLayout replyLayout = (LinearLayout)itemView.findViewById(R.id.reply_layout);
        replyLayout.removeAllViews();
        String tagId = (String) replyLayout.getTag();
        List<CommentModel> replies = replyMap.get(comment.content);
        if(tagId.equals(comment.content) && replies != null && replies.size() > 0) {
            triangle.setVisibility(View.VISIBLE);
            replyLayout.setVisibility(View.VISIBLE);
            // Each reply becomes one inflated row; rows from index 5 on show the more-replies
            // label instead, so with six replies rows 0 to 4 show text and row 5 becomes the
            // label.
            for (int i=0; i < replies.size(); i++) {
                CommentModel reply = replies.get(i);
                View commentView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.comment_adapter_reply_item, null);
                TextView commentText = (TextView) commentView.findViewById(R.id.comment);
                String replyUsername = "女生日历用户";
                if (reply.author != null) {
                    // When the replier is the post's author and the post is anonymous, the reply is
                    // shown as anonymous. A reply with no author falls back to the default name.
                    if (reply.author.getObjectId().equals(reply.post.author.getObjectId()) && reply.post.anonymous) {
                        replyUsername = "匿名";
                    } else {
                        replyUsername = AccountHelper.getNickname(reply.author);
                    }
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(replyUsername + reply.content);
                ForegroundColorSpan nameSpan = new ForegroundColorSpan(0xFFFF9AB7);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF767676);
                // The name range gets the pink colour and the rest the grey one; with a
                // 4-character name, characters 0 to 3 are pink.
                builder.setSpan(nameSpan, 0, replyUsername.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(colorSpan, replyUsername.length(), builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                commentText.setText(builder);
                if (i > 4) {
                    commentText.setText("查看更多回复");
                    commentText.setTextColor(0xFFFF9AB7);
                    commentText.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                replyLayout.addView(commentView);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given, so every field below is set on
        // each call to overwrite the previous row's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_comment_adapter_ex, null);
        }
        CommentModel comment = getComment(position);
        ImageView userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        TextView username = (TextView) convertView.findViewById(R.id.username);
        TextView commentView = (TextView) convertView.findViewById(R.id.content);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView replyCount = (TextView) convertView.findViewById(R.id.commentCount);
        TextView floor = (TextView) convertView.findViewById(R.id.floor);

        // The author is shown as anonymous with the default icon only when they also wrote the
        // post and the post is anonymous; a missing author gets the default icon and name.
        if (comment.author != null) {
            comment.author.getString("loginType");
            if (comment.author.getObjectId().equals(comment.post.author.getObjectId()) && comment.post.anonymous) {
                userIcon.setImageResource(R.drawable.default_user_icon);
                username.setText("匿名");
            } else {
                ImageLoader.getInstance().displayImage(AccountHelper.getAvatarUrl(comment.author), userIcon, ImageDisplayOptions.defaultAvatarOptions());
                username.setText(AccountHelper.getNickname(comment.author));
            }
        } else {
            userIcon.setImageResource(R.drawable.default_user_icon);
            username.setText("女生日历用户");
        }

        setCommentText(position, commentView, comment);
        replyCount.setText("" + comment.replyCount);
        date.setText(PostAdapter.formatTime(comment.timestamp));
        // Floor numbers come from the list position, so position 0 shows floor 1 and the numbers
        // shift when comments are inserted or removed.
        floor.setText((position + 1) + "楼");

        final View triangle = convertView.findViewById(R.id.triangle);
        LinearLayout replyLayout = (LinearLayout)convertView.findViewById(R.id.reply_layout);
        final View itemView = convertView;
        // Hidden and retagged before any lookup so a recycled row never shows the previous
        // comment's replies; bindReplies makes them visible again.
        triangle.setVisibility(View.GONE);
        replyLayout.setVisibility(View.GONE);
        replyLayout.setTag(comment.content);

        // Replies are looked up only when replyCount is above zero. Cached content binds at once;
        // otherwise the load binds when its result arrives.
        if (comment.replyCount > 0) {
            if (replyMap.containsKey(comment.content)) {
                bindReplies(comment, itemView);
            } else {
                CloudRepository.loadCommentReplies(6, 0, comment, new CloudRepository.ResultCallback() {
                    @Override
                    public void onResult(List result, AVException e) {
                        // The result is cached under the content even when e is set, so later
                        // binds of the same content take the cached path and do not load again.
                        replyMap.put(comment.content, result);
                        bindReplies(comment, itemView);
                    }
                });
            }
        }

        return convertView;
    }

}
