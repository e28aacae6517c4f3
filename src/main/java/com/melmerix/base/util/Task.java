package com.melmerix.base.util;

import com.melmerix.base.BaseApplication;
import com.melmerix.base.callback.TaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file. An image of a url is kept as imageCacheDir + url.hashCode(), the name the
 * rich-text renderers look for.
 */
public class Task {
    /** Folder of downloaded (and uploaded) images, ending with a separator. */
    public static String imageCacheDir = ScreenUtil.rootPath + "images/";

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    /** Fetches the url into the image cache off the main thread; the callback (may be null) gets the local path. */
    public void start(final TaskCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final String name = String.valueOf(url.hashCode());
                final boolean done = download(url, imageCacheDir, name);
                if (callback == null) {
                    return;
                }
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            callback.onDataChanged(Task.this, imageCacheDir + name);
                        } else {
                            callback.onDataError(Task.this, new IOException("download failed: " + url));
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocking: saves the body of a 200 answer as dir + fileName (written to a temporary file
     * first, so a broken download leaves no half file). Returns false on any failure.
     */
    public boolean download(String url, String dir, String fileName) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        File target = new File(folder, fileName);
        File part = new File(folder, fileName + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            copy(connection.getInputStream(), part);
            return part.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
