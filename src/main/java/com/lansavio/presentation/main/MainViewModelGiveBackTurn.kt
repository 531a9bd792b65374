package com.lansavio.presentation.main

/**
 * Hands [turn] back.
 */
internal suspend fun giveBackTurn(turn: LiveModel.Turn) {
    // This may suspend, so callers must run it from a coroutine.
    turn.giveBack()
}
