package com.lansavio.presentation.main

/** Gives a turn on the Live model back. */
private class TurnGiveBack(private val turn: LiveModel.Turn) {
    /**
     * Lets giving the turn back be passed on as a suspending call.
     */
    suspend operator fun invoke() {
        turn.giveBack()
    }
}
