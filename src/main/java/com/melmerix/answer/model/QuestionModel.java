/*
 * Carries a question as a Parcel: BaseModel's fields first, then tag and the answered and
 * allowAnswer flags as 1 or 0. Its Parcel constructor, used only by CREATOR, reads them back in
 * the same order.
 */
package com.melmerix.answer.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A question; the simple class name is the cloud class name. */
public class QuestionModel extends BaseModel {
    public String tag;
    public boolean answered;
    public boolean allowAnswer;

    public QuestionModel() {
    }

    private QuestionModel(Parcel in) {
        super(in);
        tag = in.readString();
        answered = in.readInt() != 0;
        allowAnswer = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(tag);
        dest.writeInt(answered ? 1 : 0);
        dest.writeInt(allowAnswer ? 1 : 0);
    }

    /**
     * Android finds this static field by name to rebuild a QuestionModel, also when AnswerModel
     * reads its nested question.
     */
    public static final Parcelable.Creator<QuestionModel> CREATOR = new Parcelable.Creator<QuestionModel>() {
        @Override
        public QuestionModel createFromParcel(Parcel in) {
            return new QuestionModel(in);
        }

        @Override
        public QuestionModel[] newArray(int size) {
            return new QuestionModel[size];
        }
    };
}
