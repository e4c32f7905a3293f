/*
 * Lets a SparseIntArray travel through a Parcel: the constructor copies every key and value pair,
 * writeToParcel writes the size and then the pairs in index order, and CREATOR reads them back in
 * that order into a fresh array.
 */
package com.kg.kgsolutions.prioritylist.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * A SparseIntArray that can be put into a Bundle; it is read back as a SparseIntArray.
 */
public class SparseIntArrayParcelable extends SparseIntArray implements Parcelable {

    public SparseIntArrayParcelable(SparseIntArray array) {
        for (int i = 0; i < array.size(); i++) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many pairs follow; each pair is
        // written key first, and the reader's two readInt calls take them in that same order.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeInt(valueAt(i));
        }
    }

    public static final Creator<SparseIntArrayParcelable> CREATOR = new Creator<SparseIntArrayParcelable>() {
        @Override
        public SparseIntArrayParcelable createFromParcel(Parcel source) {
            SparseIntArray array = new SparseIntArray();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                array.put(source.readInt(), source.readInt());
            }
            return new SparseIntArrayParcelable(array);
        }

        @Override
        public SparseIntArrayParcelable[] newArray(int size) {
            return new SparseIntArrayParcelable[size];
        }
    };
}
