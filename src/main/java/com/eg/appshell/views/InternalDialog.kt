/*
 * Shows EntranceView as a dialog over the activity and decides what its close leads to.
 */
package com.eg.appshell.views

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.eg.appshell.MainActivity
import com.eg.appshell.getPermissionOverlayLauncher
import com.eg.appshell.views.logview.EntranceView
import com.eg.appshell.views.logview.LogManager

/**
 * The keypad that opens the floating log window once the entrance password is typed.
 */
class InternalDialog(private val activity: MainActivity) : Dialog(activity) {
    init {
        setContentView(object : EntranceView(activity) {
            // Closes the dialog, then shows the log window if overlays may be drawn, or else opens
            // the overlay permission screen for this package through the activity's launcher.
            override fun dismiss() {
                this@InternalDialog.dismiss()
                if (Settings.canDrawOverlays(activity)) {
                    LogManager.showLogView()
                } else {
                    activity.getPermissionOverlayLauncher().launch(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
                    )
                }
            }
        })
    }
}
