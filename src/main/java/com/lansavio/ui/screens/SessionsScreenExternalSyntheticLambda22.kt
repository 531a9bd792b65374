/*
 * Keeps one list-section call's inputs so the section can be run again later with identical
 * arguments.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

// Restart lambda of the sessions list section: recomposes it with the captured arguments.
class SessionsScreenExternalSyntheticLambda22(
    val listState: LazyListState,
    val index: Int?,
    val primaryAction: Function0<*>,
    val secondaryAction: Function0<*>,
    val onItem: Function1<*, *>,
    val changed: Int,
) : (Composer, Int) -> Any? {

    /**
     * Forwards the captured values, then the composer and the flags given now; the captured
     * changed value stays as it was at capture time, beside the new flags.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        sessionsListSectionRestart(
            listState,
            index,
            primaryAction,
            secondaryAction,
            onItem,
            changed,
            composer,
            changedFlags,
        )
}
