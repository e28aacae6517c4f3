// Stand-in for the cloud SDK: an object of the in-process store, not the real service.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of a cloud class. Fields put here stay local until a save; a save creates the row (and
 * assigns objectId and createdAt) or merges the changed fields into the stored row.
 * Background calls do their work at once and deliver the callback on the main looper.
 */
public class AVObject implements Parcelable {
    final String className;
    String objectId;
    Date createdAt;
    boolean fetchWhenSave;
    final Map<String, Object> data = new LinkedHashMap<>();
    /** Keys put since the last save. */
    final Set<String> dirty = new LinkedHashSet<>();
    /** Amounts to add to the stored value on the next save. */
    final Map<String, Number> increments = new HashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    /** An object naming an existing row; a save merges what is put on it into that row. */
    public static AVObject createWithoutData(String className, String objectId) {
        AVObject o = CloudStore.newInstance(className);
        o.objectId = objectId;
        return o;
    }

    /** Removes every stored row of every class and logs the current user out (for tests). */
    public static void clearStore() {
        CloudStore.clear();
        AVUser.logOut();
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /** An AVObject value is stored as a reference to its row. */
    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
        increments.remove(key);
    }

    /** Adds one to the stored value when saved, atomically; a missing value counts as 0. */
    public void increment(String key) {
        data.put(key, CloudStore.add(data.get(key), 1));
        if (!dirty.contains(key)) {
            increments.put(key, CloudStore.add(increments.get(key), 1));
        }
    }

    /** After a save, read back every stored field, not only the incremented ones. */
    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    /** The referenced object; its fields are filled only if the query included the key. */
    public AVObject getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            CloudStore.save(this);
        } catch (AVException e) {
            error = e;
        }
        deliver(callback, error);
    }

    /** Saves the objects in order and stops at the first failure. */
    public static void saveAllInBackground(List<? extends AVObject> objects, SaveCallback callback) {
        AVException error = null;
        try {
            CloudStore.saveAll(objects);
        } catch (AVException e) {
            error = e;
        }
        deliver(callback, error);
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        AVException error = null;
        try {
            CloudStore.delete(this);
        } catch (AVException e) {
            error = e;
        }
        if (callback == null) return;
        final AVException result = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    /** Reloads this object from its stored row, dropping unsaved changes. */
    public void fetchInBackground(final GetCallback<AVObject> callback) {
        AVException error = null;
        try {
            CloudStore.fetch(this);
        } catch (AVException e) {
            error = e;
        }
        if (callback == null) return;
        final AVException result = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result == null ? AVObject.this : null, result);
            }
        });
    }

    private static void deliver(final SaveCallback callback, final AVException error) {
        if (callback == null) return;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(error);
            }
        });
    }

    // Parcelable: class name, objectId, createdAt, then the fields (objects nest as
    // Parcelables). Unsaved changes and pending increments are not carried.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeString(objectId);
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
        dest.writeMap(data);
    }

    @SuppressWarnings("deprecation")
    static AVObject readFrom(Parcel in) {
        AVObject o = CloudStore.newInstance(in.readString());
        o.objectId = in.readString();
        long created = in.readLong();
        o.createdAt = created < 0 ? null : new Date(created);
        in.readMap(o.data, AVObject.class.getClassLoader());
        return o;
    }

    public static final Parcelable.Creator<AVObject> CREATOR = new Parcelable.Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel in) {
            return readFrom(in);
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
