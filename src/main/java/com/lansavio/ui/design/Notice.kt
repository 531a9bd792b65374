package com.lansavio.ui.design

import kotlinx.coroutines.CompletableDeferred

/**
 * One outstanding notice and the way to answer it. Held by
 * NoticeState; answered through the two call points rather than by
 * touching the deferred it carries.
 */
class Notice internal constructor(
    val text: String,
    val actionLabel: String?,
    private val result: CompletableDeferred<NoticeResult>,
) {
    /** Answer with the labelled action taken. */
    fun performAction() {
        // complete returns false once the deferred is answered, so a later answer is ignored.
        result.complete(NoticeResult.ActionPerformed)
    }

    /** Answer with no action taken. Idempotent: the first answer stands. */
    fun dismiss() {
        result.complete(NoticeResult.Dismissed)
    }

    /**
     * Suspends until performAction or dismiss is called.
     */
    internal suspend fun await(): NoticeResult = result.await()
}
