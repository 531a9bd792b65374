/*
 * Logs a failure to follow the notification ask as a warning, without rethrowing it.
 */
package com.lansavio.presentation.sessions

import android.util.Log

private suspend fun logFollowFailure(e: Throwable) {
    Log.w("SessionsViewModel", "Couldn't follow the notification ask", e)
}
