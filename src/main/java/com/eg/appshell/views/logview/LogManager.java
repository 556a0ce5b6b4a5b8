/*
 * Static logging facade that writes each message to logcat and also forwards it, timestamped, to
 * the LogService overlay across a binder connection. init binds the service through the
 * application context. Until onServiceConnected delivers the binder, log2LogView queues entries in
 * a pending list, and the first call after connection sends them in order ahead of the new entry.
 * All state lives on one lazily created instance; finish unbinds and clears it, and showLogView
 * asks the connected service to put the overlay on screen.
 */
package com.eg.appshell.views.logview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LogManager {

    /**
     * Same numeric values as the level constants of android.util.Log, so levels map one to one
     * onto logcat priorities.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * One formatter per thread, as SimpleDateFormat keeps mutable state; the pattern runs from
     * year down to milliseconds.
     */
    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
    };

    private static volatile LogManager instance;

    /**
     * Double-checked locking. The volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads that both saw null from creating two
     * instances.
     */
    private static LogManager getInstance() {
        if (LogManager.instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return LogManager.instance;
    }

    private final List<EGLog> pending = new ArrayList<>();

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The connection arrives asynchronously after bindService; entries logged before this
            // point stay in pending.
            mService = ILogService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private Context mContext;
    private ILogService mService;

    public static void init(@NonNull Context context) {
        getInstance().mContext = context;
        context.getApplicationContext().bindService(new Intent(context, LogService.class),
                getInstance().conn, Context.BIND_AUTO_CREATE);
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg);
    }

    public static void wtf(String tag, String msg) {
        log(ASSERT, tag, msg);
    }

    /**
     * Unknown levels go to logcat as verbose but keep their original level in the entry sent to
     * the log view.
     */
    public static void log(int logLevel, String tag, String msg) {
        switch (logLevel) {
            case ERROR:
                Log.e(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case ASSERT:
                Log.wtf(tag, msg);
                break;
            case VERBOSE:
            default:
                Log.v(tag, msg);
        }
        log2LogView(logLevel, tag, msg);
    }

    /**
     * Skips logcat. ExceptionHandler calls this directly. Synchronized, as threads log at once and
     * the buffer is a plain list.
     */
    public static synchronized void log2LogView(int logLevel, String tag, String msg) {
        EGLog log = new EGLog(Objects.requireNonNull(timeFormat.get()).format(System.currentTimeMillis()), logLevel, tag, msg);
        if (getInstance().mService == null) {
            getInstance().pending.add(log);
        } else {
            try {
                // Queued entries go first, so the view shows them in the order they were logged.
                // Each is removed only after its send returns, so one whose send throws stays
                // queued.
                if (!getInstance().pending.isEmpty()) {
                    Iterator<EGLog> iterator = getInstance().pending.iterator();
                    while (iterator.hasNext()) {
                        EGLog obj = iterator.next();
                        getInstance().mService.log(obj);
                        iterator.remove();
                    }
                }
                getInstance().mService.log(log);
            } catch (RemoteException e) {
                // A failed binder call starts a fresh bind with the stored context. mService keeps
                // its old value until the connection callbacks change it.
                init(getInstance().mContext);
            }
        }
    }

    /**
     * Unbinds while bound, connected or not. timeFormat.remove() clears the formatter for the
     * calling thread only.
     */
    public static void finish(Context context){
        if (getInstance().mContext != null) {
            context.getApplicationContext().unbindService(getInstance().conn);
            getInstance().mService = null;
            getInstance().mContext = null;
        }
        timeFormat.remove();
    }

    public static void showLogView() {
        if (getInstance().mService == null) {
            ToastUtils.showLong("未能开启日志窗口，请重启APP再试");
        } else {
            try {
                getInstance().mService.showLogView();
            } catch (RemoteException e) {
                // A binder failure here reaches the caller as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }
}
