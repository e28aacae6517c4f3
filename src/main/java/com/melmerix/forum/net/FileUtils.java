/*
 * Provides helpers for local storage: summing the bytes under a folder, turning a byte count into
 * a human-readable string with two decimals, and recursively removing a folder's contents. Errors
 * inside the walks are caught and printed rather than thrown, so callers get a partial sum or a
 * partial delete.
 */
package com.melmerix.forum.net;

import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

public class FileUtils {

    public static long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            // listFiles returns null for a plain file or an unreadable folder; the resulting
            // exception is caught below, so the size summed so far, possibly 0, is returned.
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static String formatFileSize(double fileSize) {
        String fileSizeString;
        // Divides by 1024 once per step until the value is under 1024 or reaches TB. For example,
        // 1536 becomes 1.5 and prints as 1.50KB, while 512 prints unrounded as 512.0Byte(s).
        if (fileSize < 1024) {
            fileSizeString = fileSize + "Byte(s)";
        } else {
            fileSize = fileSize / 1024;
            if (fileSize < 1024) {
                fileSizeString = new BigDecimal(Double.toString(fileSize)).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                fileSize = fileSize / 1024;
                if (fileSize < 1024) {
                    fileSizeString = new BigDecimal(Double.toString(fileSize)).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    fileSize = fileSize / 1024;
                    if (fileSize < 1024) {
                        fileSizeString = new BigDecimal(Double.toString(fileSize)).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        fileSize = fileSize / 1024;
                        fileSizeString = new BigDecimal(fileSize).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }

        }
        return fileSizeString;
    }

    /**
     * Always recurses into a directory with delete set to true, so passing false empties the
     * folder but keeps it. A directory is removed only when the recursion has left it empty.
     */
    public static void deleteFile(String filePath, boolean delete) {
        if (TextUtils.isEmpty(filePath)) return;
        try {
            File file = new File(filePath);
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i].getAbsolutePath(), true);
                }
            }
            if (delete) {
                if (!file.isDirectory()) {
                    file.delete();
                } else if (file.listFiles().length == 0) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
