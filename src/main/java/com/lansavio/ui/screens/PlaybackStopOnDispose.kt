package com.lansavio.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel

/**
 * Stops recording playback as the screen goes, so a recording does not keep sounding after the
 * user has left the details screen.
 *
 * @property audioViewModel The viewmodel that owns playback.
 */
internal class PlaybackStopOnDispose(
    private val audioViewModel: RecordingAudioViewModel,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts on changed keys, so
     * playback stops in both cases.
     */
    override fun dispose() {
        audioViewModel.stopPlayback()
    }
}
