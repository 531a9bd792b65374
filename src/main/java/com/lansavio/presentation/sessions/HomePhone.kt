package com.lansavio.presentation.sessions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The things HomeStrip decides over that only the phone can answer.
 */
interface HomePhone {
    /** The current time in milliseconds. */
    fun nowMs(): Long

    /**
     * Gathers a fresh PhoneFacts; it suspends because implementations may read storage.
     */
    suspend fun read(): PhoneFacts

    /** The Notifications ask was shown. */
    fun markNotificationsAsked()

    /** Emits when the facts behind the notification ask change. */
    fun notificationAskChanges(): Flow<Unit> = emptyFlow()
}
