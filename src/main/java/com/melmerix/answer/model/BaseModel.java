/*
 * Writes the fields that questions and answers share into a Parcel and reads them back in that
 * same sequence, with booleans sent as ints (1 or 0) and the user as a nested Parcelable.
 */
package com.melmerix.answer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

/**
 * The fields that questions and answers share, as AnswerService reads them from the cloud.
 * Subclasses write these first and then their own fields, and each has its own CREATOR.
 */
public abstract class BaseModel implements Parcelable {
    public String objectId;
    public int version;
    public AVUser user;
    public String content;
    public boolean anonymous;
    public boolean checked;
    public boolean delete;
    /** Epoch milliseconds. */
    public long createTime;
    public long updateTime;
    public int viewerCount;
    public int replyCount;
    public int like;

    protected BaseModel() {
    }

    /**
     * Must mirror writeToParcel field for field: adding or moving a field on one side only
     * misreads every later value, including those the subclass reads after super(in).
     */
    protected BaseModel(Parcel in) {
        objectId = in.readString();
        version = in.readInt();
        // AVUser's class loader lets the Parcel find that type; a user written as null is read
        // back as null.
        user = in.readParcelable(AVUser.class.getClassLoader());
        content = in.readString();
        anonymous = in.readInt() != 0;
        checked = in.readInt() != 0;
        delete = in.readInt() != 0;
        createTime = in.readLong();
        updateTime = in.readLong();
        viewerCount = in.readInt();
        replyCount = in.readInt();
        like = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeInt(version);
        dest.writeParcelable(user, flags);
        dest.writeString(content);
        dest.writeInt(anonymous ? 1 : 0);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(delete ? 1 : 0);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(viewerCount);
        dest.writeInt(replyCount);
        dest.writeInt(like);
    }

    /**
     * 0 means no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
