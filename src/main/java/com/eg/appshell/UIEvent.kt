/*
 * Sealed root of the one-off UI events sent through BaseVM.event.
 */
package com.eg.appshell

sealed class UIEvent
