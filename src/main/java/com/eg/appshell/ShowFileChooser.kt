/*
 * Event carrying the web view's file-chooser callback for the picked URIs.
 */
package com.eg.appshell

import android.net.Uri
import android.webkit.ValueCallback

data class ShowFileChooser(val filePathCallback: ValueCallback<Array<Uri>>) : UIEvent()
