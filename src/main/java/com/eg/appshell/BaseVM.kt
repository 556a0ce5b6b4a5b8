/*
 * Base view model that gives data binding a property-change registry and exposes one-off UI events
 * as a shared flow. Binding callbacks live in a lazily created PropertyChangeRegistry, and
 * subclasses call notifyPropertyChanged from their setters so bound views re-read the new values.
 * Events passed to emit are launched in viewModelScope and reach whoever is collecting event at
 * that moment.
 */
package com.eg.appshell

import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

open class BaseVM : ViewModel(), DefaultLifecycleObserver, Observable {
    @Transient
    private var mCallbacks: PropertyChangeRegistry? = null
    /**
     * With default settings there is no replay and no buffer, so an event emitted while nothing
     * collects is lost.
     */
    private val _event = MutableSharedFlow<UIEvent>()
    val event: SharedFlow<UIEvent> = _event.asSharedFlow()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        synchronized(this) {
            if (mCallbacks == null) {
                mCallbacks = PropertyChangeRegistry()
            }
        }
        mCallbacks!!.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        synchronized(this) {
            if (mCallbacks == null) {
                return
            }
        }
        mCallbacks!!.remove(callback)
    }

    fun notifyChange() {
        synchronized(this) {
            if (mCallbacks == null) {
                return
            }
        }
        // Field id 0 tells data binding that every property changed.
        mCallbacks?.notifyCallbacks(this, 0, null)
    }

    fun notifyPropertyChanged(fieldId: Int) {
        synchronized(this) {
            if (mCallbacks == null) {
                return
            }
        }
        mCallbacks?.notifyCallbacks(this, fieldId, null)
    }

    fun emit(event: UIEvent) {
        // Runs in viewModelScope, so emits that are still pending are cancelled when the view
        // model is cleared.
        viewModelScope.launch {
            _event.emit(event)
        }
    }
}
