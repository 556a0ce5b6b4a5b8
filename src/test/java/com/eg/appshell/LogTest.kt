/*
 * Robolectric tests of logging: the crash handler and log service binding set up at app start,
 * entries logged before and after LogService connects, and the floating log window opened from the
 * hidden keypad. Entries are read back from the LogView that the window manager holds, by binding
 * every adapter position, so each test sees what the window would show. Host.bindLogService hands
 * the service over by hand, and the tests that need it call it before logging.
 */
package com.eg.appshell

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eg.appshell.views.InternalDialog
import com.eg.appshell.views.logview.ExceptionHandler
import com.eg.appshell.views.logview.LogManager
import com.eg.appshell.views.logview.LogView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Every LogView currently added to the window manager, found through its Robolectric shadow.
     */
    private fun logWindows() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<LogView>()

    /** Tag, text and colour of each entry in the log window, as LogAdapter binds them. */
    private fun entries(): List<Triple<String, String, Int>> {
        // Makes sure the window exists, then runs what that posted on the main looper before the
        // list is read.
        LogManager.showLogView()
        Host.idle()
        val recycler = logWindows().single().findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position is bound into a fresh holder, so every entry is read whether or not the
        // list has laid it out.
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(recycler, 0)
            adapter.bindViewHolder(holder, it)
            val content = holder.itemView.findViewById<TextView>(R.id.tvContent)
            Triple(holder.itemView.findViewById<TextView>(R.id.tvTag).text.toString(), content.text.toString(), content.currentTextColor)
        }
    }

    @Test
    fun appStartSetsCrashHandlerBindsLogServiceAndLeavesAttributionOffWithoutKeys() {
        // Both hold straight after the application starts, before any activity runs.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is ExceptionHandler)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        Host.launch()
        val logs = ShadowLog.getLogsForTag(TAG).map { it.msg }
        // With no keys configured, the start logs each key name followed by an empty value.
        assertTrue(logs.containsAll(listOf("AF_Key=", "AD_Token=")))
        // Adjust's lifecycle callbacks are registered only when it is set up.
        assertFalse(logs.any { it.startsWith("onActivityCreated") })
    }

    @Test
    fun entriesLoggedBeforeTheServiceConnectsAreSentFirstInOrder() {
        Host.idle() // the start's bind, with no service handed over, leaves LogManager unconnected
        LogManager.i("T", "one")
        LogManager.e("T", "two")
        // Threads logging at once lose no entry.
        List(4) { thread { repeat(500) { LogManager.log2LogView(LogManager.DEBUG, "P", "x") } } }.forEach { it.join() }
        // Binding after the logging checks that entries held while unconnected are sent ahead of
        // later ones.
        Host.bindLogService()
        LogManager.w("T", "three")
        val entries = entries()
        assertEquals(listOf("one", "two", "three"), entries.filter { it.first == "T" }.map { it.second })
        // Four threads times 500 entries each.
        assertEquals(2000, entries.count { it.first == "P" })
    }

    @Test
    fun crashStackGoesToLogWindowThenToPreviousHandler() {
        Host.bindLogService()
        val previous = mutableListOf<Throwable>()
        // Set before init, so ExceptionHandler takes this one as the handler it passes crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        ExceptionHandler.init()
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        // The very same throwable, passed on exactly once.
        assertSame(crash, previous.single())
        // The logged entry starts with the exception's own toString, class name then message.
        assertTrue(entries().single { it.first == "ExceptionHandler" }.second.startsWith("java.lang.IllegalStateException: boom"))
    }

    private fun typeOnKeypad(activity: MainActivity, vararg keys: Int): InternalDialog {
        // Five clicks on the loading view open the keypad dialog.
        repeat(5) { activity.findViewById<View>(R.id.loading).performClick() }
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog() as InternalDialog
        keys.forEach { dialog.findViewById<View>(it).performClick() }
        return dialog
    }

    @Test
    fun keypadOpensColouredLogWindowThatDragsAndCloses() {
        Host.bindLogService()
        val activity = Host.launch().get()
        ShadowSettings.setCanDrawOverlays(true)
        val dialog = typeOnKeypad(activity, R.id.tv5, R.id.tv6, R.id.tv6, R.id.tv6)
        assertTrue("a wrong key keeps it shut", dialog.isShowing)
        // After the retry key, 6, 6, 6 is accepted and the dialog closes into the log window.
        listOf(R.id.retry, R.id.tv6, R.id.tv6, R.id.tv6).forEach { dialog.findViewById<View>(it).performClick() }
        Host.idle()
        assertFalse(dialog.isShowing)
        val window = logWindows().single()

        listOf(LogManager::v, LogManager::d, LogManager::i, LogManager::w, LogManager::e, LogManager::wtf)
            .forEachIndexed { level, log -> log("C", "level$level") }
        val colours = entries().filter { it.first == "C" }.map { it.third }
        fun colour(id: Int) = app.getColor(id)
        // Warn is drawn in plain white, and wtf shares error's colour.
        assertEquals(listOf(colour(R.color.logcat_verbose), colour(R.color.logcat_debug), colour(R.color.logcat_info),
            Color.WHITE, colour(R.color.logcat_error), colour(R.color.logcat_error)), colours)

        // Dragged by the window's top bar, beside Close: the list takes its own touches to scroll.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 5f, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40f, 65f, 0))
        val params = window.layoutParams as WindowManager.LayoutParams
        // The window moved by the finger's travel: (40, 65) minus (10, 5).
        assertEquals(30 to 60, params.x to params.y)

        window.findViewById<View>(R.id.tvClose).performClick()
        Host.idle()
        // Close removes the window from the window manager.
        assertTrue(logWindows().isEmpty())
    }

    @Test
    fun keypadAsksForOverlayPermissionWhenMissing() {
        Host.bindLogService()
        val activity = Host.launch().get()
        ShadowSettings.setCanDrawOverlays(false)
        typeOnKeypad(activity, R.id.tv6, R.id.tv6, R.id.tv6)
        // Asked through the activity's result launcher, for this package's overlay setting.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals(Uri.parse("package:com.eg.appshell"), asked.data)
        // No window opens while the permission is missing.
        assertTrue(logWindows().isEmpty())
    }
}
