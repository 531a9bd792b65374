/*
 * Captures every argument of one sessions-screen call, including the view model and three integer
 * bookkeeping values, so that a later recomposition can repeat that call unchanged.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer

import com.lansavio.presentation.sessions.SessionsViewModel

// Restart lambda of the sessions screen: recomposes it with the captured arguments.
class SessionsScreenExternalSyntheticLambda27(
    val text: String,
    val onTextChange: Function1<*, *>,
    val onBack: Function0<*>,
    val onOpen: Function0<*>,
    val onClose: Function0<*>,
    val onSelect: Function1<*, *>,
    val content: Function2<*, *, *>,
    val onDismiss: Function0<*>,
    val enabled: Boolean,
    val onCapture: Function0<*>,
    val onSettings: Function0<*>,
    val onRefresh: Function0<*>,
    val viewModel: SessionsViewModel,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Arguments go out in declaration order, then the composer and current flags; changed,
     * changed1 and defaults keep their capture-time values, so this order must match
     * sessionsScreenRestart's parameters exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        sessionsScreenRestart(
            text,
            onTextChange,
            onBack,
            onOpen,
            onClose,
            onSelect,
            content,
            onDismiss,
            enabled,
            onCapture,
            onSettings,
            onRefresh,
            viewModel,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags,
        )
}
