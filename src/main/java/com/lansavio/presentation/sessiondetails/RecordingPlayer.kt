/*
 * Plays one recording's audio file at a time through a single MediaPlayer and publishes its
 * progress as a State flow. play and seekTo first go through playerFor, which reuses the open
 * player for the same path or releases it and prepares a new one asynchronously. Requests that
 * arrive before preparation are parked in pendingPosition and playWhenReady, and onPrepared
 * replays them. Once started, the player holds transient audio focus, and a coroutine ticker
 * copies the playhead into the state until a pause, completion or release stops it.
 */
package com.lansavio.presentation.sessiondetails

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import com.lansavio.domain.model.RecordingAudio
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays the local audio of one recording at a time.
 *
 * Only one recording plays at once; starting another stops the current one. Opening a player is
 * asynchronous, so the actual start is deferred until the file is ready.
 */
@Singleton
class RecordingPlayer @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * positionMs and durationMs are in milliseconds; playing turns true as soon as play is asked,
     * even while the file is still preparing.
     */
    data class State(
        /** Session that currently owns the player; null when it was stopped. */
        val sessionId: String? = null,
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        /** The file can't be played. */
        val failed: Boolean = false,
    )

    private val audioManager by lazy { context.getSystemService(AudioManager::class.java)!! }
    private val attributes by lazy {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
    /**
     * Focus is requested as a transient gain; every negative change code counts as a loss,
     * including short ones, and pause then gives the request back.
     */
    private val focus by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { change ->
                // Any loss of focus pauses playback.
                if (change < 0) pause()
            }
            .build()
    }
    private val scope = MainScope()
    private var player: MediaPlayer? = null
    private var loadedPath: String? = null

    /** Set while the file is still loading, so play/seek land where they were asked to. */
    private var pendingPosition: Long? = null
    /**
     * Set by play before the file is prepared and consumed by onPrepared, which then starts the
     * player.
     */
    private var playWhenReady = false
    /**
     * MediaPlayer's seekTo, start and currentPosition are only used once this is true; release
     * resets it for the next file.
     */
    private var prepared = false
    private var ticker: Job? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Plays the recording. Playing again from the end restarts it from the beginning.
     */
    fun play(audio: RecordingAudio, fromMs: Long? = null) {
        // A null result means the file couldn't be opened, and playerFor has already set the
        // failed state.
        val mp = playerFor(audio) ?: return
        if (!prepared) {
            // A play without a position keeps any position an earlier seekTo parked.
            fromMs?.let { pendingPosition = it }
            playWhenReady = true
            _state.update { it.copy(playing = true, positionMs = fromMs ?: it.positionMs, failed = false) }
            return
        }
        start(mp, fromMs)
    }

    /** Moves the playhead; before the file is ready, the position is kept until it is. */
    fun seekTo(audio: RecordingAudio, positionMs: Long) {
        val mp = playerFor(audio) ?: return
        if (prepared) {
            mp.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST)
        } else {
            pendingPosition = positionMs
        }
        // The state moves in both branches, so the playhead shows the target right away even while
        // loading.
        _state.update { it.copy(positionMs = positionMs) }
    }

    fun pause() {
        val mp = player ?: return
        // isPlaying is only asked of a prepared player.
        if (prepared && mp.isPlaying) mp.pause()
        playWhenReady = false
        stopTicking()
        audioManager.abandonAudioFocusRequest(focus)
        // Before preparation there is no real position, so the last known one is kept.
        _state.update { it.copy(playing = false, positionMs = if (prepared) mp.currentPosition.toLong() else it.positionMs) }
    }

    /** Releases the player if it belongs to [sessionId]. */
    fun stop(sessionId: String) {
        // Calls from a session that doesn't own the player do nothing, so they can't cut off
        // another session's playback.
        if (_state.value.sessionId != sessionId) return
        release()
        _state.value = State()
    }

    private fun playerFor(audio: RecordingAudio): MediaPlayer? {
        val current = player
        // A different path releases the old player, which is how only one recording plays at once.
        if (current != null && loadedPath == audio.path) return current

        release()
        val fresh = MediaPlayer()
        try {
            fresh.setAudioAttributes(attributes)
            fresh.setDataSource(audio.path)
        } catch (error: Exception) {
            Log.w(TAG, "The audio of a recording can't be opened", error)
            fresh.release()
            // The whole state is replaced, so the failed recording now owns it with playing false.
            _state.value = State(sessionId = audio.sessionId, durationMs = audio.durationMs, failed = true)
            return null
        }
        fresh.setOnPreparedListener(::onPrepared)
        fresh.setOnCompletionListener { onCompleted() }
        fresh.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "The audio of a recording stopped playing: what=$what extra=$extra")
            release()
            _state.update { it.copy(playing = false, failed = true) }
            // Returning true marks the error as handled, so MediaPlayer doesn't also call the
            // completion listener.
            true
        }
        player = fresh
        loadedPath = audio.path
        // The duration arrives once the file is prepared, so start from the recording's length until then.
        _state.value = State(sessionId = audio.sessionId, durationMs = audio.durationMs)
        fresh.prepareAsync()
        return fresh
    }

    private fun onPrepared(mp: MediaPlayer) {
        prepared = true
        // MediaPlayer can report a duration of zero or less when it is unknown; the recording's
        // own length is kept then.
        val duration = mp.duration.toLong()
        if (duration > 0) _state.update { it.copy(durationMs = duration) }

        val pending = pendingPosition
        pendingPosition = null
        if (playWhenReady) {
            playWhenReady = false
            start(mp, pending)
        } else {
            // Without a pending play, only a parked seek is applied.
            pending?.let { mp.seekTo(it, MediaPlayer.SEEK_CLOSEST) }
        }
    }

    private fun start(mp: MediaPlayer, fromMs: Long?) {
        val current = _state.value
        // With no requested position, at 9,900 of 10,000 ms startPosition gives 0 and playback
        // restarts, while at 4,000 ms it gives null and continues.
        startPosition(fromMs, current.positionMs, current.durationMs)?.let {
            mp.seekTo(it, MediaPlayer.SEEK_CLOSEST)
        }
        // When focus is denied the seek has still happened, but playing is set back to false.
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _state.update { it.copy(playing = false) }
            return
        }
        mp.start()
        _state.update { it.copy(playing = true, positionMs = mp.currentPosition.toLong(), failed = false) }
        stopTicking()
        // Any older ticker is cancelled first, so only one loop polls the position every TICK_MS
        // on the main thread.
        ticker = scope.launch {
            while (isActive) {
                _state.update { it.copy(positionMs = mp.currentPosition.toLong()) }
                delay(TICK_MS)
            }
        }
    }

    private fun onCompleted() {
        stopTicking()
        audioManager.abandonAudioFocusRequest(focus)
        // The playhead stays at the end; playing again restarts from the beginning.
        _state.update { it.copy(playing = false, positionMs = it.durationMs) }
    }

    private fun stopTicking() {
        ticker?.cancel()
        ticker = null
    }

    private fun release() {
        stopTicking()
        player?.let {
            // Focus is only abandoned when a player existed.
            audioManager.abandonAudioFocusRequest(focus)
            it.release()
        }
        player = null
        loadedPath = null
        prepared = false
        pendingPosition = null
        playWhenReady = false
    }

    companion object {
        private const val TICK_MS = 200L
        private const val TAG = "LansavioPlayer"

        /** Within this margin of the end, playing starts over from the beginning. */
        private const val END_MS = 250L

        /**
         * The position playing should start at, or null to continue where the player is.
         * [requestedMs] is where the user asked to start, clamped to the recording;
         * [positionMs] and [durationMs] are where the player is and how long the recording is.
         */
        fun startPosition(requestedMs: Long?, positionMs: Long, durationMs: Long): Long? {
            // A request of 12,000 with a duration of 10,000 gives 10,000, and -50 gives 0; a
            // negative duration clamps everything to 0.
            if (requestedMs != null) return requestedMs.coerceIn(0, durationMs.coerceAtLeast(0))
            // With an unknown duration of 0 the player never restarts on its own; otherwise the
            // last 250 ms count as the end.
            return if (durationMs > 0 && positionMs >= durationMs - END_MS) 0L else null
        }
    }
}
