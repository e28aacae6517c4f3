/*
 * Carries an answer between Android components as a Parcel: the BaseModel fields go first, then
 * category, the read and enabled flags as 1 or 0, and the question as a nested Parcelable. The
 * private Parcel constructor, reached only through CREATOR, reads them back in the same order.
 */
package com.melmerix.answer.model;

import android.os.Parcel;
import android.os.Parcelable;

/** An answer; the simple class name is the cloud class name. question is the one it replies to, when loaded. */
public class AnswerModel extends BaseModel {
    public String category;
    public boolean read;
    public boolean enabled;
    public QuestionModel question;

    public AnswerModel() {
    }

    /**
     * Parcel stores no field names, so these reads must follow writeToParcel exactly; reordering
     * either side shifts every later value.
     */
    private AnswerModel(Parcel in) {
        super(in);
        category = in.readString();
        read = in.readInt() != 0;
        enabled = in.readInt() != 0;
        // QuestionModel's class loader lets the Parcel find QuestionModel.CREATOR; a null question
        // comes back as null.
        question = in.readParcelable(QuestionModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(category);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeParcelable(question, flags);
    }

    public static final Parcelable.Creator<AnswerModel> CREATOR = new Parcelable.Creator<AnswerModel>() {
        @Override
        public AnswerModel createFromParcel(Parcel in) {
            return new AnswerModel(in);
        }

        @Override
        public AnswerModel[] newArray(int size) {
            return new AnswerModel[size];
        }
    };
}
