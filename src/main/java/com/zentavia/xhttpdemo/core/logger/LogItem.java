/*
 * Holds one immutable log entry: either literal text, or an Android string resource id with format
 * arguments, plus a level and a creation time. getString turns an entry into text and prefers the
 * literal message when one is set. The Parcel constructor and writeToParcel must handle the fields
 * in the same order, or entries will be corrupted when unparcelled.
 */
package com.zentavia.xhttpdemo.core.logger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentavia.xhttpdemo.core.logger.SkStatus.LogLevel;

import java.util.Locale;

public final class LogItem implements Parcelable {
    private final Object[] args;

    private final String message;

    private final int resourceId;

    private final long logTime;

    private final LogLevel level;

    public LogItem(LogLevel level, String message) {
        this.level = level;
        this.message = message;
        this.resourceId = 0;
        this.args = null;
        this.logTime = System.currentTimeMillis();
    }

    public LogItem(LogLevel level, int resourceId) {
        // The cast selects the varargs constructor with a null args array, rather than an array
        // holding one null element.
        this(level, resourceId, (Object[]) null);
    }

    public LogItem(LogLevel level, int resourceId, Object... args) {
        this.level = level;
        this.resourceId = resourceId;
        this.args = args;
        // A null message tells getString to resolve the text from the resource id.
        this.message = null;
        this.logTime = System.currentTimeMillis();
    }

    // The resource id is ignored; the message text is used as is.
    public LogItem(LogLevel level, int resourceId, String message) {
        this(level, message);
    }

    public LogItem(int resourceId, Object... args) {
        this(LogLevel.INFO, resourceId, args);
    }

    public LogLevel getLogLevel() {
        return level;
    }

    public long getLogtime() {
        return logTime;
    }

    public String getMessage() {
        return message;
    }

    /**
     * If message is null and c is null or resourceId is 0, a placeholder is returned. For example,
     * resourceId 42 with no context gives "Log resource 42".
     */
    public String getString(Context c) {
        if (message != null)
            return message;
        else if (c != null && resourceId != 0) {
            if (args == null)
                return c.getString(resourceId);
            else
                return c.getString(resourceId, args);
        } else {
            return String.format(Locale.US, "Log resource %d", resourceId);
        }
    }

    @Override
    public String toString() {
        // With no context, resource-based entries print only the placeholder text.
        return getString(null);
    }

    private LogItem(Parcel src) {
        // The read order must match the write order in writeToParcel.
        args = src.readArray(Object.class.getClassLoader());
        message = src.readString();
        resourceId = src.readInt();
        LogLevel l = LogLevel.getEnumByValue(src.readInt());
        // A level integer that does not match any LogLevel falls back to INFO instead of leaving
        // the field null.
        level = l == null ? LogLevel.INFO : l;
        logTime = src.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeArray(args);
        dest.writeString(message);
        dest.writeInt(resourceId);
        dest.writeInt(level.getInt());
        dest.writeLong(logTime);
    }

    public static final Parcelable.Creator<LogItem> CREATOR
            = new Parcelable.Creator<LogItem>() {
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
