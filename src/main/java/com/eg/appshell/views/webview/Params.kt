/*
 * Target domain and JSON-encoded query parameters for a root-domain reset.
 */
package com.eg.appshell.views.webview

data class Params(
    val domain: String,
    val queryParams: String
)
