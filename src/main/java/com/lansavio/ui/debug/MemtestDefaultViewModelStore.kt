/*
 * Yields the activity's view model store, read at each invocation rather than captured once.
 */
package com.lansavio.ui.debug

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MemtestDefaultViewModelStore(
    private val activity: ComponentActivity
): () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
