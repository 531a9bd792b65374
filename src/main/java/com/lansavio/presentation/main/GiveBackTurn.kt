/*
 * Wraps the turn's suspending giveBack call as an invocable action.
 */
package com.lansavio.presentation.main

/**
 * Gives the live model's turn back.
 */
private class GiveBackTurn(private val turn: LiveModel.Turn) {
    suspend operator fun invoke() {
        turn.giveBack()
    }
}
