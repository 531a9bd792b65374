/*
 * Yields the activity's default view model factory, read fresh at each invocation.
 */
package com.lansavio.ui.debug

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MemtestDefaultViewModelFactory(
    private val activity: ComponentActivity
): () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
