package com.lansavio.presentation.main

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * In-memory, process-wide mirror of the active recording session. Only the instance that opened
 * the session (its owner) may update or clear it; other screens observe [current].
 */
@Singleton
class ActiveRecorder
    @Inject
    constructor() {
        /** What the session is doing. */
        enum class Activity {
            IDLE,

            STARTING,

            RECORDING,

            SAVING,
        }

        /** Published state of the session; [translation] marks a session launched in translation mode. */
        data class Snapshot(
            val sessionId: String,
            val activity: Activity,
            val translation: Boolean = false,
        )

        private var owner: Any? = null
        private val _current = MutableStateFlow<Snapshot?>(null)

        /** Whether a recording start is in flight; written through [setStartInFlight]. */
        private val _startInFlight = MutableStateFlow(false)

        fun setStartInFlight(inFlight: Boolean) {
            _startInFlight.value = inFlight
        }

        val current: StateFlow<Snapshot?> = _current.asStateFlow()

        val startInFlight: StateFlow<Boolean> = _startInFlight.asStateFlow()

        @Synchronized
        fun open(
            owner: Any,
            sessionId: String,
            activity: Activity,
            translation: Boolean = false,
        ) {
            // Takes ownership unconditionally, displacing any previous owner or the expect()
            // sentinel.
            this.owner = owner
            _current.value = Snapshot(sessionId, activity, translation)
        }

        /** Updates the snapshot, but only if [owner] still owns the session. */
        @Synchronized
        fun report(
            owner: Any,
            sessionId: String,
            activity: Activity,
            translation: Boolean = false,
        ) {
            // Identity check, so late reports from a displaced owner are dropped instead of
            // overwriting the newer session.
            if (this.owner !== owner) return
            _current.value = Snapshot(sessionId, activity, translation)
        }

        /** May the departing instance's teardown release the shared slot? Only if it is free or still owned by it. */
        @Synchronized
        fun mayRelease(owner: Any): Boolean = this.owner == null || this.owner === owner

        @Synchronized
        fun leave(owner: Any) {
            if (this.owner !== owner) return
            this.owner = null
            _current.value = null
        }

        /** Publishes a STARTING snapshot for [sessionId] before any recorder has opened it. */
        @Synchronized
        fun expect(sessionId: String) {
            // Until open() replaces this sentinel, report() and leave() from any real owner are
            // ignored, and mayRelease() returns false for them.
            this.owner = EXPECTED
            _current.value = Snapshot(sessionId, Activity.STARTING)
        }

        /**
         * Abandons the claim on [sessionId] if it is the current session. Returns true only when the
         * session was still just expected, i.e. no recorder had opened it yet.
         */
        @Synchronized
        fun cancelStart(sessionId: String): Boolean {
            // A different id means the slot has moved on, so it is left untouched.
            if (_current.value?.sessionId != sessionId) return false
            // True only while the slot still holds the expect() sentinel; once open() has run,
            // this returns false even though the slot is still cleared.
            val concededPreCommit = owner === EXPECTED
            this.owner = null
            _current.value = null
            return concededPreCommit
        }

        /**
         * Waits up to [timeoutMs] for the current session to leave SAVING, then returns whatever
         * snapshot is current.
         */
        suspend fun awaitNotSaving(timeoutMs: Long): Snapshot? {
            // The timeout result is dropped, so the snapshot returned may still be SAVING. A null
            // snapshot also ends the wait, since null is not SAVING.
            withTimeoutOrNull(timeoutMs) {
                current.first { it?.activity != Activity.SAVING }
            }
            return current.value
        }

        companion object {
            /** Ownership sentinel for [expect] — never a live receiver. */
            private val EXPECTED = Any()

            /** Maps the main screen state to the session activity. */
            fun activityOf(state: MainUiState): Activity =
                when {
                    // Order matters: saving wins over the recording flags, and recording wins over
                    // starting.
                    state.saving -> Activity.SAVING
                    state.isRecording || state.splitting -> Activity.RECORDING
                    state.isStartingRecording -> Activity.STARTING
                    else -> Activity.IDLE
                }

            /**
             * Allowed when nothing is open, or the open session is the replaced one and it is IDLE.
             */
            fun mayReplace(
                replaced: Snapshot?,
                open: Snapshot?,
            ): Boolean =
                open == null || (open.sessionId == replaced?.sessionId && open.activity == Activity.IDLE)
        }
    }
