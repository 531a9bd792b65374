package com.lansavio.ui.debug

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Base ViewModel for the Debug tools: owns one [OneRun] on [scope] (by default [DebugRuns.scope],
 * which outlives the ViewModel) and tells it when the screen closes.
 */
abstract class DebugRunViewModel(
    scope: CoroutineScope = DebugRuns.scope,
) : ViewModel() {

    /** The one run this screen owns. */
    internal val once = OneRun(scope)

    /** The screen is gone: let the run decide whether it keeps going. */
    final override fun onCleared() {
        // Android doesn't call onCleared on configuration changes, so rotating the screen doesn't
        // reach screenClosed.
        once.screenClosed()
    }
}
