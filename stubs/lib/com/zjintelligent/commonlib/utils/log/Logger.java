/*
 * Stand-in for the maker's logging library (com.zjintelligent.commonlib), which no registry serves.
 * A small working replacement with only the static members the app calls: every line goes to
 * logcat and, through a buffer, to StoragePaths.logFile; flush() writes the buffer out.
 */
package com.zjintelligent.commonlib.utils.log;

import android.util.Log;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static final StringBuilder buffer = new StringBuilder();
    private static final int FLUSH_SIZE = 8 * 1024;

    public static void init() {
    }

    public static void uploadLogs() {
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(String tag, Throwable t) {
        write(Log.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void error(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, format(msg, args));
    }

    public static void e(String tag, Throwable t) {
        write(Log.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void exception(String tag, Throwable t) {
        write(Log.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void exception(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, format(msg, args));
    }

    /** Appends the buffered lines to the log file. */
    public static void flush() {
        String text;
        synchronized (buffer) {
            if (buffer.length() == 0) return;
            text = buffer.toString();
            buffer.setLength(0);
        }
        File file = new File(StoragePaths.logFile);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(text);
        } catch (IOException e) {
            Log.w("Logger", "flush failed: " + e);
        }
    }

    /** Writes out what is buffered; later lines are buffered again. */
    public static void close() {
        flush();
    }

    private static String format(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object a : args) {
            if (a instanceof Throwable) {
                StringWriter sw = new StringWriter();
                ((Throwable) a).printStackTrace(new PrintWriter(sw));
                sb.append('\n').append(sw);
            } else {
                sb.append(' ').append(a);
            }
        }
        return sb.toString();
    }

    private static void write(int priority, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + tag + ": " + msg + "\n";
        boolean full;
        synchronized (buffer) {
            buffer.append(line);
            full = buffer.length() >= FLUSH_SIZE;
        }
        if (full) flush();
    }
}
