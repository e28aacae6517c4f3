/*
 * Carries a user report across Android components as a Parcel. It holds the reason and description
 * strings, with the reporter, the reported user and the reported post as nested parcelables. The
 * constructor reads them in the order writeToParcel writes them, so the two must change together.
 */
package com.melmerix.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

public class ReportModel implements Parcelable {
    public String reason;
    public AVUser reporter;
    public AVUser reportedUser;
    public PostModel reportedPost;
    public String description;

    public ReportModel() {}

    protected ReportModel(Parcel in) {
        reason = in.readString();
        reporter = in.readParcelable(AVUser.class.getClassLoader());
        reportedUser = in.readParcelable(AVUser.class.getClassLoader());
        reportedPost = in.readParcelable(PostModel.class.getClassLoader());
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reason);
        dest.writeParcelable(reporter, flags);
        dest.writeParcelable(reportedUser, flags);
        // Nests the whole PostModel parcel, including its forum and vote list, inside this one; a
        // null post is written as null and read back as null.
        dest.writeParcelable(reportedPost, flags);
        dest.writeString(description);
    }

    public static final Creator<ReportModel> CREATOR = new Creator<ReportModel>() {
        @Override
        public ReportModel createFromParcel(Parcel in) {
            return new ReportModel(in);
        }

        @Override
        public ReportModel[] newArray(int size) {
            return new ReportModel[size];
        }
    };
}
