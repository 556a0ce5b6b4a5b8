/*
 * Process-wide crash hook that copies each uncaught exception's stack trace into the log view
 * before the crash goes on. init saves whatever default handler is installed at that moment and
 * puts the single instance in its place. uncaughtException then hands the crash back to that saved
 * handler, or kills the process when none was set.
 */
package com.eg.appshell.views.logview;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final ExceptionHandler instance = new ExceptionHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private ExceptionHandler() {
    }

    public static void init() {
        instance.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Goes through log2LogView, so the trace reaches the log view without a second logcat
        // line.
        LogManager.log2LogView(LogManager.ERROR, "ExceptionHandler", getStackTraceString(e));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    public static String getStackTraceString(Throwable tr) {
        // A null throwable yields an empty string instead of an exception.
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
