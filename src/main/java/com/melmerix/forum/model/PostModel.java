/*
 * Carries one forum post across Android components as a Parcel, with CREATOR rebuilding it. The
 * scalar fields, the author and forum parcelables and the typed list of VoteModel options are
 * written by writeToParcel and read back by the protected constructor in the same sequence, and
 * every declared field takes part. If the two sequences differ in order or type, every later field
 * reads the wrong bytes.
 */
package com.melmerix.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.ArrayList;

public class PostModel implements Parcelable {
    public String objectId;
    public String title;
    public String content;
    public ArrayList<VoteModel> votes;
    public boolean anonymous;
    public boolean canReply;
    public boolean hasVote;
    public AVUser author;
    public ForumModel forum;
    public int viewCount;
    public int replyCount;
    public int deleted;
    public long createdTime;
    public long updatedTime;
    public String tag;
    public int status;
    public int reportCount;
    /**
     * Defaults to 1 only for posts built with the no-argument constructor; unparceled posts take
     * the written value.
     */
    public int visibility = 1;


    public PostModel() {}

    protected PostModel(Parcel in) {
        objectId = in.readString();
        title = in.readString();
        content = in.readString();
        anonymous = in.readByte() != 0;
        canReply = in.readByte() != 0;
        hasVote = in.readByte() != 0;
        author = in.readParcelable(AVUser.class.getClassLoader());
        forum = in.readParcelable(ForumModel.class.getClassLoader());
        // Rebuilds each option with VoteModel.CREATOR; a null list written by writeTypedList comes
        // back as null, and an empty one comes back as an empty ArrayList.
        votes = in.createTypedArrayList(VoteModel.CREATOR);
        viewCount = in.readInt();
        replyCount = in.readInt();
        deleted = in.readInt();
        createdTime = in.readLong();
        updatedTime = in.readLong();
        tag = in.readString();
        status = in.readInt();
        reportCount = in.readInt();
        visibility = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeByte((byte) (canReply ? 1 : 0));
        dest.writeByte((byte) (hasVote ? 1 : 0));
        dest.writeParcelable(author, flags);
        dest.writeParcelable(forum, flags);
        // Pairs with createTypedArrayList in the constructor: it writes the list size and then
        // each VoteModel, or -1 when votes is null.
        dest.writeTypedList(votes);
        dest.writeInt(viewCount);
        dest.writeInt(replyCount);
        dest.writeInt(deleted);
        dest.writeLong(createdTime);
        dest.writeLong(updatedTime);
        dest.writeString(tag);
        dest.writeInt(status);
        dest.writeInt(reportCount);
        dest.writeInt(visibility);
    }

    public static final Creator<PostModel> CREATOR = new Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel in) {
            return new PostModel(in);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };
}
