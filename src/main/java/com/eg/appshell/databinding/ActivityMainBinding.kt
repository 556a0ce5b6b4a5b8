package com.eg.appshell.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.databinding.Observable
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.R

/**
 * Written by hand, as no data binding compiler runs in this build: binds activity_main to the
 * view model as its layout's bindings would. Each view's visibility follows its property, and a
 * click on the loading view goes to onLoadingClick.
 */
class ActivityMainBinding private constructor(val root: View) {
    private val loading: View = root.findViewById(R.id.loading)
    private val webview: View = root.findViewById(R.id.webview)
    private val noNetwork: View = root.findViewById(R.id.no_network)

    var vm: MainActivityViewModel? = null
        set(value) {
            field = value
            value ?: return
            loading.setOnClickListener(value::onLoadingClick)
            value.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(sender: Observable, propertyId: Int) = show(value)
            })
            show(value)
        }

    private fun show(vm: MainActivityViewModel) {
        loading.visibility = vm.loadingVisibility
        webview.visibility = vm.webViewVisibility
        noNetwork.visibility = vm.noNetworkVisibility
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
