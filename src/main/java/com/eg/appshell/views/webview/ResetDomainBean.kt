/*
 * Gson model of a native message: action, event id, reset parameters.
 */
package com.eg.appshell.views.webview

data class ResetDomainBean(
    val action: String,
    val eventid: String,
    val params: Params
)
