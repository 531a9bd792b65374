package com.lansavio.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

/**
 * Holder of the single outstanding notice.
 *
 * A second `show` replaces the first, and the replaced caller returns
 * `NoticeResult.Dismissed` immediately.
 */
class NoticeState {
    /** The notice awaiting an answer, or null. */
    var current by mutableStateOf<Notice?>(null)
        /**
         * Only show sets the slot, which keeps the identity check in its finally meaningful.
         */
        private set

    /** Show a notice and suspend until it is answered. */
    suspend fun show(text: String, actionLabel: String? = null): NoticeResult {
        // Answer whatever was shown first. Its caller gets Dismissed and
        // moves on.
        current?.dismiss()

        // A fresh deferred per call means an answer to a replaced notice never reaches this
        // caller.
        val notice = Notice(
            text = text,
            actionLabel = actionLabel,
            result = CompletableDeferred(),
        )
        current = notice
        // The finally also runs when the caller is cancelled, so an abandoned notice leaves the
        // slot.
        try {
            return notice.await()
        } finally {
            // Clear only our own slot: a replacement took it over and
            // must not be cleared by this one unwinding.
            if (current === notice) current = null
        }
    }
}
