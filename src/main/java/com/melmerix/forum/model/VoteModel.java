/*
 * Holds one voting option of a post: an id, a count and its text. PostModel writes a list of these
 * with writeTypedList and rebuilds it with this CREATOR.
 */
package com.melmerix.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VoteModel implements Parcelable {
    public String objectId;
    public int count;
    public String content;

    public VoteModel() {}

    protected VoteModel(Parcel in) {
        // Read order must match writeToParcel: objectId, count, content.
        objectId = in.readString();
        count = in.readInt();
        content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeInt(count);
        dest.writeString(content);
    }

    /**
     * Used by PostModel's createTypedArrayList, so for each list element the constructor must
     * consume exactly what writeToParcel produced.
     */
    public static final Creator<VoteModel> CREATOR = new Creator<VoteModel>() {
        @Override
        public VoteModel createFromParcel(Parcel in) {
            return new VoteModel(in);
        }

        @Override
        public VoteModel[] newArray(int size) {
            return new VoteModel[size];
        }
    };

}
