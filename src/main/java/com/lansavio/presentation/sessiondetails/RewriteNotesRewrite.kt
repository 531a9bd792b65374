/*
 * Runs rewrite with a callback that sets the shared replaced flag to true.
 */
package com.lansavio.presentation.sessiondetails

import kotlin.jvm.internal.Ref

internal suspend fun SessionDetailsViewModel.rewriteAndMarkReplaced(replaced: Ref.BooleanRef) {
    rewrite { replaced.element = true }
}
