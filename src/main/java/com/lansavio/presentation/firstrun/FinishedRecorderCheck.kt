package com.lansavio.presentation.firstrun

/** Asks the coordinator whether a recorder is busy. */
internal class FinishedRecorderCheck(private val coordinator: FirstRunCoordinatorImpl) : () -> Boolean {
    /**
     * Reads the coordinator at each call, so every answer reflects current state.
     */
    override fun invoke(): Boolean = coordinator.recorderBusy()
}
