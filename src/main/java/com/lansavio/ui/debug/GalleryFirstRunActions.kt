package com.lansavio.ui.debug

import android.util.Log
import com.lansavio.presentation.firstrun.FirstRunActions

/**
 * First-run actions for the gallery: every tap is only written to the log.
 */
internal object GalleryFirstRunActions : FirstRunActions {
    /**
     * Every action logs under the one tag "LansavioFirstRun", so a single logcat filter shows all
     * gallery taps.
     */
    private fun tapped(what: String) {
        Log.i("LansavioFirstRun", "Gallery: $what")
    }

    override fun setMalayalam(wanted: Boolean) = tapped("Malayalam $wanted")
    override fun download() = tapped("download")
    override fun waitForWifi() = tapped("wait for Wi-Fi")
    override fun pause() = tapped("pause")
    override fun resume() = tapped("continue")
    override fun retry() = tapped("try again")
    override fun useMobileData() = tapped("use mobile data")
    /**
     * Both flags are logged in order, granted then canAskAgain, for example "microphone answered
     * false true".
     */
    override fun microphoneAnswered(granted: Boolean, canAskAgain: Boolean) =
        tapped("microphone answered $granted $canAskAgain")

    override fun microphoneRechecked(granted: Boolean) = tapped("microphone rechecked $granted")

    override fun lookAround() = tapped("look around first")
}
