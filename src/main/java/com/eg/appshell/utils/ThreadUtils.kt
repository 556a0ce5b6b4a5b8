/*
 * Runs a block on the main thread, posting it when called from another thread or with a delay, and
 * otherwise running it at once.
 */
package com.eg.appshell.utils

import android.os.Handler
import android.os.Looper

val MAIN_HANDLER = Handler(Looper.getMainLooper())

//运行到主线程，可选延迟
@JvmOverloads
fun runOnUiThread(runnable: () -> Unit, delay: Long? = null) {
    if (Thread.currentThread() != Looper.getMainLooper().thread) {
        MAIN_HANDLER.postDelayed({ runnable() }, delay ?: 0)
    } else if (delay != null) {
        MAIN_HANDLER.postDelayed({ runnable() }, delay)
    } else {
        runnable()
    }
}
