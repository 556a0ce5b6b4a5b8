/*
 * Immutable log record with time, level, tag and text that can cross a binder as a Parcelable.
 */
package com.eg.appshell.views.logview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One log entry, sent to LogService through ILogService.
 */
public class EGLog implements Parcelable {
    private final String time;
    private final int level;
    private final String tag;
    private final String msg;

    public EGLog(String time, int level, String tag, String msg) {
        this.time = time;
        this.level = level;
        this.tag = tag;
        this.msg = msg;
    }

    /**
     * Reads in the same order writeToParcel writes: time, level, tag, text. Changing one order
     * without the other mixes the fields up.
     */
    protected EGLog(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.readString());
    }

    /**
     * Required by Parcelable to rebuild entries, and arrays of them, on the receiving side.
     */
    public static final Creator<EGLog> CREATOR = new Creator<EGLog>() {
        @Override
        public EGLog createFromParcel(Parcel in) {
            return new EGLog(in);
        }

        @Override
        public EGLog[] newArray(int size) {
            return new EGLog[size];
        }
    };

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public int describeContents() {
        // Zero, as the entry holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeInt(level);
        dest.writeString(tag);
        dest.writeString(msg);
    }
}
