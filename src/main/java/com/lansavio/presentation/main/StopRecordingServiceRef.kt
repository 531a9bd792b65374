/*
 * Forwards a plain, non-suspending call to the view model's stopRecordingService.
 */
package com.lansavio.presentation.main

private class StopRecordingServiceRef(
    private val receiver: MainViewModel,
) {
    operator fun invoke() { receiver.stopRecordingService() }
}
