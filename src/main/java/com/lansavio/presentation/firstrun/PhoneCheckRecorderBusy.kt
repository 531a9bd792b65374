package com.lansavio.presentation.firstrun

/** Asks the coordinator whether a recorder is busy. */
internal class PhoneCheckRecorderBusy(private val coordinator: FirstRunCoordinatorImpl) : () -> Boolean {
    /**
     * Same question as FinishedRecorderCheck, asked fresh on every invoke.
     */
    override fun invoke(): Boolean = coordinator.recorderBusy()
}
