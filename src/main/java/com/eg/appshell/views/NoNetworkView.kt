/*
 * Centered vertical overlay that shows the no-network layout over a translucent background and
 * binds it to MainActivityViewModel once the view is in a tree.
 */
package com.eg.appshell.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.databinding.NoNetworkViewBinding

class NoNetworkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {


    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        val binding = NoNetworkViewBinding.inflate(LayoutInflater.from(context), this, true)

        // The lookup is posted because the ViewModelStoreOwner is found through the view tree; if
        // none is found, the binding gets no vm.
        post {
            //运行到layout之后再获取vm
            val viewModelStoreOwner = ViewTreeViewModelStoreOwner.get(this)
            if (viewModelStoreOwner != null) {
                binding.vm = ViewModelProvider(viewModelStoreOwner)[MainActivityViewModel::class.java]
            }
        }

        // ARGB value with alpha 0x80, which is half-transparent black.
        setBackgroundColor(0x80000000.toInt())
    }
}
