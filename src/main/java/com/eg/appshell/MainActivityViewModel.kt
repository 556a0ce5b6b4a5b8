/*
 * Screen state for MainActivity. It holds three bindable visibilities that showOnly switches
 * together, plus click handlers that turn taps into UI events on the shared flow.
 */
package com.eg.appshell

import android.view.View
import androidx.databinding.Bindable

class MainActivityViewModel : BaseVM() {
    /**
     * Reset only after the fifth tap, never on a timer.
     */
    private var clickCount = 0

    @get:Bindable
    var loadingVisibility: Int = View.VISIBLE
        set(value) {
            field = value
            notifyPropertyChanged(BR.loadingVisibility)
        }

    @get:Bindable
    var noNetworkVisibility: Int = View.GONE
        set(value) {
            field = value
            notifyPropertyChanged(BR.noNetworkVisibility)
        }

    @get:Bindable
    var webViewVisibility: Int = View.GONE
        set(value) {
            field = value
            notifyPropertyChanged(BR.webViewVisibility)
        }

    fun onLoadingClick(view: View) {
        clickCount++
        if (clickCount == 5) {
            emit(ShowInternalDialog)
            clickCount = 0
        }
    }

    fun onRetryClick(view: View) {
        emit(RetryClick)
    }

    /**
     * Exactly one of the three views ends up VISIBLE. For example, WEBVIEW gives loading GONE, web
     * view VISIBLE and no-network GONE. Each setter notifies even when the value is unchanged.
     */
    fun showOnly(state: UIState) {
        loadingVisibility = if (state == UIState.LOADING) View.VISIBLE else View.GONE
        webViewVisibility = if (state == UIState.WEBVIEW) View.VISIBLE else View.GONE
        noNetworkVisibility = if (state == UIState.NO_NETWORK) View.VISIBLE else View.GONE
    }

    enum class UIState { LOADING, WEBVIEW, NO_NETWORK }
}
