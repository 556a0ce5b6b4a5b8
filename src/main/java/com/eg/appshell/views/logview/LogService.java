/*
 * Bound service that owns a floating overlay LogView and drives it from binder calls. Each
 * ILogService method runs on a binder thread, so it only posts a message to a main-looper Handler,
 * which does the view work on the UI thread: code 0 appends an entry, 1 attaches the overlay, 2
 * closes it. onCreate builds the window parameters, the view, and a touch listener that drags the
 * window or turns a short tap into a click. Closing removes the view and stops the service.
 */
package com.eg.appshell.views.logview;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LogService extends Service implements LogView.OnDismissListener {
    private LogView mLogView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private float initialTouchX;
    private float initialTouchY;
    private int initialX;
    private int initialY;

    private final ILogService.Stub mBinder = new ILogService.Stub() {
        @Override
        public void log(EGLog log) {
            Message message = mHandler.obtainMessage();
            message.what = 0;
            message.obj = log;
            mHandler.sendMessage(message);
        }

        @Override
        public void showLogView() {
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void dismissLogView() {
            mHandler.sendEmptyMessage(2);
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    mLogView.log((EGLog) msg.obj);
                    break;
                case 1:
                    try {
                        // removeView throws when the view is not attached, and that is ignored.
                        // Removing first lets a repeated show re-add the view instead of adding it
                        // twice.
                        windowManager.removeView(mLogView);
                        //浮窗已经添加到window上再移除才有效
                    } catch (Exception ignored) {
                    }
                    windowManager.addView(mLogView, layoutParams);
                    break;
                case 2:
                    onDismiss();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Full width and content height. The overlay window type depends on the API level, and
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mLogView = new LogView(this);
        mLogView.setDismissListener(this);
        //设置触摸监听器，实现移动悬浮窗位置
        mLogView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Saves the window and finger start points, so later moves are measured from
                    // the press, not from the last event.
                    initialX = layoutParams.x;
                    initialY = layoutParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release within 10 pixels of the press on both axes counts as a tap, e.g. a
                    // press at (100,200) and a release at (105,196).
                    if (Math.abs(event.getRawX() - initialTouchX) < 10 && Math.abs(event.getRawY() - initialTouchY) < 10) {
                        mLogView.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The window moves by the finger's total offset, e.g. window at (0,0), press
                    // at (100,200), finger at (130,250) gives x=30, y=50.
                    layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                    layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                    windowManager.updateViewLayout(mLogView, layoutParams);
                    return true;
            }
            return false;
        });
    }

    @Override
    public void onDismiss() {
        windowManager.removeView(mLogView);
        stopSelf();
    }

}
