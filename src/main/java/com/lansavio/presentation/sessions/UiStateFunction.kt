package com.lansavio.presentation.sessions

import com.lansavio.domain.finish.FinishingStatus

/** Pairs the finishing statuses with the current error. */
val uiStateFunction: suspend (Map<String, FinishingStatus>, SessionsError?) -> Pair<Map<String, FinishingStatus>, SessionsError?> =
    ::Pair
