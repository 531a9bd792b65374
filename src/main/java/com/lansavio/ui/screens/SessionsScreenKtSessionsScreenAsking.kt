package com.lansavio.ui.screens

import androidx.compose.runtime.State

import com.lansavio.ui.design.NoticeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the "nothing said" notice when the current take reports that nothing was said.
internal fun sessionsScreenAsking(
    scope: CoroutineScope,
    takeNothingSaidDelegate: State<suspend () -> Boolean>,
    notices: NoticeState,
    nothingSaidText: String,
): suspend CoroutineScope.() -> Unit = {
    if (takeNothingSaidDelegate.value.invoke()) {
        // Launched in the outer scope, not this block's, so the notice outlives cancellation of
        // this block.
        scope.launch {
            notices.show(nothingSaidText)
        }
    }
}
