/*
 * Carries one forum comment between Android components by flattening its fields into a Parcel and
 * rebuilding it through CREATOR. The protected Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must always change together. The nested author,
 * replyTo and post objects are written as parcelables of their own.
 */
package com.melmerix.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.Date;

public class CommentModel implements Parcelable {
    public String content;
    public String commentId;
    public boolean anonymous;
    public AVUser author;
    public PostModel post;
    public String replyModel;
    public String replyId;
    public int upVotes;
    public int downVotes;
    public int replyCount;
    /** The cloud's view count and delete mark; not written to the parcel. */
    public int viewCount;
    public int deleted;
    public Date createdDate;
    public int status;
    public AVUser replyTo;
    public long timestamp;
    /**
     * Starts at 1 for comments built with the no-argument constructor; the Parcel constructor
     * overwrites it with whatever value was written.
     */
    public int level = 1;

    public CommentModel() {}

    /**
     * Reads replyTo right after author, not in declaration order, because that is where
     * writeToParcel puts it; a new field needs its read and its write inserted at the same
     * position.
     */
    protected CommentModel(Parcel in) {
        content = in.readString();
        commentId = in.readString();
        anonymous = in.readByte() != 0;
        author = in.readParcelable(AVUser.class.getClassLoader());
        replyTo = in.readParcelable(AVUser.class.getClassLoader());
        post = in.readParcelable(PostModel.class.getClassLoader());
        replyModel = in.readString();
        replyId = in.readString();
        upVotes = in.readInt();
        downVotes = in.readInt();
        replyCount = in.readInt();
        status = in.readInt();
        timestamp = in.readLong();
        level = in.readInt();
    }

    /**
     * Returns 0, declaring that the flattened data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(commentId);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeParcelable(author, flags);
        dest.writeParcelable(replyTo, flags);
        dest.writeParcelable(post, flags);
        dest.writeString(replyModel);
        dest.writeString(replyId);
        dest.writeInt(upVotes);
        dest.writeInt(downVotes);
        dest.writeInt(replyCount);
        dest.writeInt(status);
        dest.writeLong(timestamp);
        dest.writeInt(level);
    }

    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };
}
