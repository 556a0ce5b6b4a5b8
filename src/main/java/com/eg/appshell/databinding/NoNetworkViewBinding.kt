package com.eg.appshell.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.R

/**
 * Written by hand, as no data binding compiler runs in this build: a click on no_network_view's
 * Retry button goes to the view model's onRetryClick, as the layout's binding would.
 */
class NoNetworkViewBinding private constructor(private val retry: View) {
    var vm: MainActivityViewModel? = null
        set(value) {
            field = value
            retry.setOnClickListener { value?.onRetryClick(it) }
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) =
            NoNetworkViewBinding(inflater.inflate(R.layout.no_network_view, parent, attachToParent).findViewById(R.id.retry))
    }
}
