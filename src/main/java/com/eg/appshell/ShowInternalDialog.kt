/*
 * Event emitted after five taps on the loading view, requesting the internal dialog.
 */
package com.eg.appshell

object ShowInternalDialog : UIEvent()
