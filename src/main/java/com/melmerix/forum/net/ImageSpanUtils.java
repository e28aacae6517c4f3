/*
 * Turns text containing <img src="..."/> tags into a SpannableString in which each tag's
 * characters are covered by an image span. buildImageSpans scans the string from left to right and
 * picks the image source by the scheme before ://. It uses loadImageSpan to decode a local file
 * into a drawable sized against the screen width. Remote images already in Task.imageCacheDir are
 * shown at once, while others start a Task download with the caller's callback and get an empty
 * placeholder.
 */
package com.melmerix.forum.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.melmerix.base.callback.TaskCallback;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.Task;
import com.melmerix.forum.R;
import com.melmerix.forum.span.ClickImageSpan;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageSpanUtils {

    public static SpannableString buildImageSpans(TextView textView, String originString, ClickImageSpan.OnImageClickListener clickImageClickListener, TaskCallback callback) {
        SpannableString spannableString = new SpannableString(originString);

        // firstIndex is where the next search for a tag starts, and each handled tag moves it past
        // that tag's closing "/>.
        int firstIndex = 0;
        String firstUrl = null;

        // Counts every handled tag, including drawable and downloading ones, so the index given to
        // a click listener is the tag's position among all handled tags. For example, an emoji tag
        // followed by a file tag gives the file image index 1.
        int clickCount = 0;

        while (true) {
            if (originString.indexOf("<img src=", firstIndex) != -1) {
                int imgIndex = originString.indexOf("<img src=", firstIndex);
                int imgMidIndex = originString.indexOf("://", imgIndex);

                // 没有协议分隔符，跳过该标签
                if (imgMidIndex < imgIndex) {
                    // With no :// after the tag, the first pass sets firstIndex to the tag start.
                    // The next pass finds the same tag there and moves past <img src= so the scan
                    // continues.
                    firstIndex = (firstIndex == imgIndex) ? (imgIndex + "<img src=".length()) : (imgIndex);
                    continue;
                }

                // file协议
                String type = originString.substring(imgIndex + "<img src=\"".length(), imgMidIndex);

                if (type.equals("file")) {
                    int imgTailIndex = originString.indexOf("\"/>", firstIndex);
                    // 没有结束标记，后面的文字原样显示
                    if (imgTailIndex < 0) break;
                    String imgPath = originString.substring(imgIndex + "<img src=\"file://".length(), imgTailIndex);
                    ClickImageSpan imageSpan = null;
                    if (new File(imgPath).exists()) {
                        imageSpan = loadImageSpan(textView.getContext(), imgPath);
                    }
                    else {
                        imageSpan = new ClickImageSpan(textView.getContext().getResources().getDrawable(R.drawable.ic_logo));
                    }

                    imageSpan.setListener(clickCount, clickImageClickListener);


                    // The span runs to imgTailIndex + 3 so that it covers the closing quote, slash
                    // and bracket as well as the start of the tag.
                    spannableString.setSpan(imageSpan, imgIndex, imgTailIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    firstIndex = imgTailIndex + 3;

                    // 记录第一张图片的url
                    firstUrl = (firstUrl != null) ? (firstUrl) : (imgPath);
                }
                // http、https
                else if (type.equals("http") || type.equals("https")) {

                    int imgTailIndex = originString.indexOf("\"/>", imgIndex + "<img src=\"".length());
                    String imgUrl = originString.substring(imgIndex + "<img src=\"".length(), imgTailIndex);
                    // A cached copy is looked up by appending the decimal hashCode of the full URL
                    // to the cache directory.
                    String localPath = Task.imageCacheDir + imgUrl.hashCode();

                    if (new File(localPath).exists()) {

                        ClickImageSpan imageSpan = null;
                        if (new File(localPath).exists()) {
                            imageSpan = loadImageSpan(textView.getContext(), localPath);
                        }
                        else {
                            imageSpan = new ClickImageSpan(textView.getContext().getResources().getDrawable(R.drawable.ic_logo)) {
                                @Override
                                public void dispatchClick(View view) {
                                    // 占位图不响应点击
                                }
                            };

                        }

                        imageSpan.setListener(clickCount, clickImageClickListener);

                        spannableString.setSpan(imageSpan, imgIndex, imgTailIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        firstIndex = imgTailIndex + 3;

                        // 记录第一张图片的url
                        firstUrl = (firstUrl != null) ? (firstUrl) : (localPath);
                    }
                    // 需下载图片
                    else {
                        Task task = new Task();
                        task.setUrl(imgUrl);
                        // The caller's callback is handed to the download task. The span set below
                        // is an empty ColorDrawable with no bounds, so the raw tag text is not
                        // drawn.
                        task.start(callback);

                        firstIndex = imgTailIndex + 3;
                        ImageSpan imageSpan = new ImageSpan(new ColorDrawable());
                        spannableString.setSpan(imageSpan, imgIndex, imgTailIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // drawable协议
                else {
                    int imgTailIndex = originString.indexOf("\"/>", firstIndex);
                    String imgName = originString.substring(imgIndex + "<img src=\"drawable://".length(), imgTailIndex);

                    int resId = textView.getContext().getResources().getIdentifier(imgName,"drawable", textView.getContext().getPackageName());
                    Drawable drawable = textView.getContext().getResources().getDrawable(resId);
                    drawable.setBounds(0, 0, DensityUtil.dp2px(25), DensityUtil.dp2px(25));
                    ImageSpan imageSpan = new ImageSpan(drawable);

                    spannableString.setSpan(imageSpan, imgIndex, imgTailIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    firstIndex = imgTailIndex + 3;
                }



                clickCount++;
            }
            else {
                break;
            }
        }

        return spannableString;
    }

    public static ClickImageSpan loadImageSpan(final Context context, final String localPath) {
        ClickImageSpan imageSpan = null;

        try {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file:///" + localPath);
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // 需要考虑图片大小，设置合理的bound
            if (drawable.getIntrinsicWidth() > ScreenUtil.screenWidth / 4 - DensityUtil.dp2px(5)) {
                float f = (float)(ScreenUtil.screenWidth - DensityUtil.dp2px(20)) / drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, ScreenUtil.screenWidth - DensityUtil.dp2px(20), (int)(f * drawable.getIntrinsicHeight()));
            }
            else {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            imageSpan = new ClickImageSpan(drawable);
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure in loading or sizing yields a span holding an empty ColorDrawable
            // instead of an exception.
            imageSpan = new ClickImageSpan(new ColorDrawable());
        }

        return imageSpan;
    }



    // 日记保存目录
    public static String diarySavePath = ScreenUtil.rootPath + "diary/save/";
}
