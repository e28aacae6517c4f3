// Stand-in for the cloud SDK: "uploads" by copying into a local folder, not the real service.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * save() copies the local file into java.io.tmpdir/avfiles (on a device that is the app's cache
 * folder) under a fresh name; getUrl() then answers the copy's file:// url.
 */
public class AVFile {
    private final String name;
    private final File source;
    private String url;

    private AVFile(String name, File source) {
        this.name = name;
        this.source = source;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws FileNotFoundException {
        File source = new File(absoluteLocalFilePath);
        if (!source.isFile()) {
            throw new FileNotFoundException(absoluteLocalFilePath);
        }
        return new AVFile(name, source);
    }

    public void save() throws AVException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "avfiles");
        String safeName = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File target = new File(dir, UUID.randomUUID().toString().replace("-", "") + "_" + safeName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new AVException(AVException.OTHER_CAUSE, "Cannot create " + dir);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new AVException(AVException.OTHER_CAUSE, "Upload failed: " + e.getMessage());
        }
        url = "file://" + target.getAbsolutePath();
    }

    /** Null until saved. */
    public String getUrl() {
        return url;
    }
}
