package com.melmerix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.TextView;

import com.melmerix.base.listener.AsyncCallback;
import com.melmerix.base.util.Task;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.net.ImageSpanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Pictures in written text: picking one (gallery 0/3, camera 1), cropping it (2), saving it into
 * picDir, and showing text with {@code <img src="..."/>} tags.
 */
public class ImageHelper {
    /** Folder of the app's pictures: saved crops and downloaded or uploaded images. */
    public static String picDir = Task.imageCacheDir;
    /** Where the camera writes its photo and the crop its result. */
    public static Uri cameraUri = Uri.fromFile(new File(picDir, "camera.jpg"));
    public static Uri cropUri = Uri.fromFile(new File(picDir, "crop.jpg"));

    /** Asks for a picture from the camera (result 1) or the gallery (result 3, or 0 before KitKat). */
    public static void showPickImageDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new File(picDir).mkdirs();
                if (which == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    activity.startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    activity.startActivityForResult(intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 3 : 0);
                }
            }
        }).show();
    }

    /** Starts the system crop on uri; the square result is written to cropUri (result 2). */
    public static void cropImage(Activity activity, Uri uri) {
        new File(picDir).mkdirs();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 2);
    }

    /** Saves the bitmap as a JPEG in picDir; returns its path, or null when writing fails. */
    public static String saveBitmap(Bitmap bitmap) {
        File dir = new File(picDir);
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows html in the text view. With showImages its pictures are drawn in place (remote ones
     * after their download, which the callback hears of); without, only emoji stay and the
     * pictures are left out, but remote ones are still fetched (the callback hears of it) so that a
     * later call finds them on this device. Returns the local path of the first picture already on
     * this device, or null.
     */
    public static String loadImagesIntoText(TextView textView, String html, boolean showImages, AsyncCallback callback) {
        if (html == null) {
            html = "";
        }
        String firstImage = null;
        String text = html;
        List<String> images = ModelConverter.parseImageUrls(html);
        for (String image : images) {
            if (image.startsWith("file://")) {
                if (firstImage == null) {
                    firstImage = image.substring("file://".length());
                }
            } else if (!showImages) {
                Task task = new Task();
                task.setUrl(image);
                task.start(callback);
            }
        }
        if (!showImages) {
            text = html.replaceAll("<img src=\"(file|http|https|local)://[^\"]*\"/>", "");
        }
        textView.setText(ImageSpanUtils.buildImageSpans(textView, text, null, callback));
        return firstImage;
    }
}
