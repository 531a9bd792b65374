package com.lansavio.ui.screens

import com.lansavio.domain.model.RecordingAudio
import com.lansavio.presentation.sessiondetails.RecordingPlayer
import kotlinx.coroutines.flow.StateFlow

/**
 * What the transcript needs once audio exists: the file to play and how to
 * move the cursor.
 */
class TranscriptAudio(
    val audio: RecordingAudio,
    val playback: StateFlow<RecordingPlayer.State>,
    val onPlayFrom: (atMs: Long) -> Unit,
)
