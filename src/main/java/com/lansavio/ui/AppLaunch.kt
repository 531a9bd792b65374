package com.lansavio.ui

import com.lansavio.quickkey.QuickKeyRequest

/**
 * Being sealed, a `when` over it needs no else branch.
 */
sealed interface AppLaunch {
    data class QuickKey(
        val request: QuickKeyRequest,
    ) : AppLaunch

    data class OpenTodo(
        val todoId: String,
    ) : AppLaunch

    data class OpenRecording(
        val sessionId: String,
    ) : AppLaunch
}
