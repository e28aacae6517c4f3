/*
 * Stores lists of parcelable forum or post models as marshalled Parcel bytes, one file per key
 * under a cache directory. save writes the list size and then the typed list. load reads the same
 * layout back, decoding with ForumModel's creator when the key equals forumCacheKey and with
 * PostModel's creator for any other key, so both methods must keep that order.
 */
package com.melmerix.forum.cache;

import android.os.Parcel;

import com.melmerix.base.util.ScreenUtil;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.forum.model.PostModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ParcelCache {
    public static String forumCacheKey = "FORUM_CACHE";
    public static String postCacheKey = "POST_CACHE1";
    /**
     * Built once when the class loads, from ScreenUtil.rootPath; each key becomes a file name
     * inside it.
     */
    private static final String cacheDir = ScreenUtil.rootPath + "cache/";

    /**
     * 从本地缓存目录加载页面缓存数据
     *
     * @param key 要加载的页面的key
     */
    public static List load(String key) {
        // Returns null when the file is absent or reading or decoding fails; otherwise the decoded list.
        List data = null;
        File file = new File(cacheDir + key);
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                // The buffer is sized from available() and filled by one read call, which is taken
                // as the whole file.
                byte[] temp = new byte[inputStream.available()];
                inputStream.read(temp);

                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(temp, 0, temp.length);
                // Rewinds to the start so the first read gets the size int that save wrote before
                // the list.
                parcel.setDataPosition(0);
                // The stored size serves only as the initial capacity; readTypedList reads the
                // list's own count.
                int length = parcel.readInt();
                // Only the exact forumCacheKey decodes as forums; every other key is read as
                // posts.
                if (key.equals(forumCacheKey)) {
                    data = new ArrayList<ForumModel>(length);
                    parcel.readTypedList(data, ForumModel.CREATOR);
                    inputStream.close();
                } else {
                    data = new ArrayList<PostModel>(length);
                    parcel.readTypedList(data, PostModel.CREATOR);
                    inputStream.close();
                }
                parcel.recycle();
            } catch (Exception e) { // a corrupt or outdated file fails to decode as well as to read
                e.printStackTrace();
            }

        }
        return data;
    }

    /**
     * 缓存数据到本地缓存目录
     *
     * @param key  缓存key
     * @param list 要缓存的列表
     */
    public static void save(String key, List list) {
        // Creates the directory tree first, so the file below can be created on a first save.
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            file = new File(cacheDir + key);
            if (!file.exists()) {
                file.createNewFile();
            }

            try (OutputStream outputStream = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(outputStream)) {
                Parcel parcel = Parcel.obtain();
                // This size prefix must stay ahead of the list, because load reads it first.
                parcel.writeInt(list.size());
                parcel.writeTypedList(list);
                bos.write(parcel.marshall());
                parcel.recycle();
                bos.flush();
                bos.close();
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
