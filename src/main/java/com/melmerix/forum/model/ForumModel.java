/*
 * Carries one forum board's settings between Android components inside a Parcel. writeToParcel
 * flattens the ten fields, and CREATOR rebuilds an object through the Parcel constructor. A field
 * added, removed or retyped in one of the two methods must change in the other in the same place,
 * or every later field is read from the wrong slot.
 */
package com.melmerix.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable forum (board). id is the cloud object id; name is the board's shown name (the cloud
 * column "nameCn"). The constructor reads fields in the order writeToParcel writes them.
 */
public class ForumModel implements Parcelable {
    public String id;
    public String name;
    public String nameEng;
    public String description;
    public String iconUrl;
    public int minAge;
    public int maxAge;
    public boolean publish;
    public int type;
    public int weight;

    public ForumModel() {}

    protected ForumModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        nameEng = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        minAge = in.readInt();
        maxAge = in.readInt();
        // publish travels as a single byte, and any nonzero byte reads back as true.
        publish = in.readByte() != 0;
        type = in.readInt();
        weight = in.readInt();
    }

    @Override
    public int describeContents() {
        // None of the fields holds a file descriptor, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(nameEng);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeInt(minAge);
        dest.writeInt(maxAge);
        dest.writeByte((byte) (publish ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(weight);
    }

    public static final Creator<ForumModel> CREATOR = new Creator<ForumModel>() {
        @Override
        public ForumModel createFromParcel(Parcel in) {
            return new ForumModel(in);
        }

        @Override
        public ForumModel[] newArray(int size) {
            return new ForumModel[size];
        }
    };
}
