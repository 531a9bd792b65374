/*
 * Runs the view model's handOff, always passing true, as a suspending action.
 */
package com.lansavio.presentation.main

private class HandOffAction(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel.handOff(true)
    }
}
