/*
 * Supplies view model creation extras, preferring the optional producer's result and falling back
 * to the activity's default extras.
 */
package com.lansavio.ui.debug

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class MemtestDefaultViewModelCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
): () -> CreationExtras {
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
