/*
 * Logging contract with levels v, d, i, w and e. Each level has one form that takes a Throwable
 * and one that does not, and each returns an int.
 */
package com.melnozo.tooncam.photoview.log;

/**
 * Logging interface whose methods mirror those of {@link android.util.Log}.
 */
public interface Logger {
    public int v(String tag, String msg, Throwable tr);

    public int v(String tag, String msg);

    public int d(String tag, String msg, Throwable tr);

    public int d(String tag, String msg);

    public int i(String tag, String msg, Throwable tr);

    public int i(String tag, String msg);

    public int w(String tag, String msg, Throwable tr);

    public int w(String tag, String msg);

    public int e(String tag, String msg, Throwable tr);

    public int e(String tag, String msg);
}
