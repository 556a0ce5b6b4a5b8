/*
 * Event emitted when the user taps retry on the no-network view.
 */
package com.eg.appshell

object RetryClick : UIEvent()
