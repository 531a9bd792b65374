package com.lansavio.ui.components

/**
 * Requests the microphone from anywhere in the app, as built by [rememberMicrophoneRequest].
 *
 * [ask] raises the system permission dialog; [openSettings] opens the app's page in the
 * system settings.
 */
class MicrophoneRequest(
    private val launchWindow: () -> Unit,
    private val launchSettings: () -> Unit,
) {
    /** Raises the system permission dialog for the microphone. */
    fun ask() {
        launchWindow()
    }

    /**
     * Opens the app's system settings page, the only route left once refused for good.
     */
    fun openSettings() {
        launchSettings()
    }
}
