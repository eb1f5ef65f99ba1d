/*
 * Carries the random-call gender choice between Android components as a Parcelable. writeToParcel
 * writes the single int and the protected Parcel constructor reads it back. Any field added later
 * must be written and read in the same order on both sides. CREATOR is the static entry point the
 * platform uses to rebuild instances and arrays.
 */
package com.calnotix.callkit.call.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The random-call choice: gender 0 all, 1 male, 2 female.
 */
public class RandomSelection implements Parcelable {
    public int gender;

    /**
     * The empty constructor leaves gender at 0, which the class comment gives as "all".
     */
    public RandomSelection() {
    }

    protected RandomSelection(Parcel in) {
        gender = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RandomSelection> CREATOR = new Creator<RandomSelection>() {
        @Override
        public RandomSelection createFromParcel(Parcel in) {
            return new RandomSelection(in);
        }

        @Override
        public RandomSelection[] newArray(int size) {
            return new RandomSelection[size];
        }
    };
}
