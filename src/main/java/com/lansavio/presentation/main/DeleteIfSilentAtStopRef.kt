/*
 * Forwards to the view model's deleteIfSilentAtStop and returns its Boolean.
 */
package com.lansavio.presentation.main

private class DeleteIfSilentAtStopRef(
    private val receiver: MainViewModel,
) {
    suspend operator fun invoke(): Boolean = receiver.deleteIfSilentAtStop()
}
