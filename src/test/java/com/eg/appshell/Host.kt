package com.eg.appshell

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.eg.appshell.views.logview.LogService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of a start, done as Android would do it: LogService's binder handed to the
 * connection that MainApplication.onCreate bound, then MainActivity launched.
 */
object Host {
    fun bindLogService() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, LogService::class.java)
        val binder = Robolectric.setupService(LogService::class.java).onBind(Intent().setComponent(component))
        idle()
        shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(component, binder) }
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while the work on other threads goes on. */
    fun waitFor(done: () -> Boolean) {
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }
}
