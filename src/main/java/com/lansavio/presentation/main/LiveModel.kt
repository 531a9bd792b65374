package com.lansavio.presentation.main

import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingMode
import com.lansavio.presentation.ai.AiWorkGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Owns the use of the on-device model during a recording: a [Turn] holds the work gate, and
 * handing it back releases the gate (and frees the model once the recorder has let go of it).
 */
class LiveModel(
    private val gate: AiWorkGate,
    private val freeModel: suspend () -> Unit,
    private val closeScope: CoroutineScope,
) {
    /** Set once the recorder lets go of the model; later takes then fail. */
    private var closed = false

    /** The turn currently holding the model, if any. */
    private var current: Turn? = null

    /**
     * One use of the model. While there is one, the model stays loaded.
     */
    inner class Turn {
        /**
         * Hands the model back, and the gate with it. The model is only freed here when the
         * recorder closed in the meantime.
         */
        suspend fun giveBack() {
            // A stale or repeated giveBack does nothing, so one turn never exits the gate twice.
            if (this@LiveModel.current !== this) return
            // The gate is released and the turn cleared even when freeing the model throws.
            try {
                if (closed) freeModel()
            } finally {
                current = null
                gate.exit("live-note")
            }
        }
    }

    /**
     * Takes the model for one use, or returns null if it is closed or the gate is held.
     */
    fun tryTake(): Turn? {
        // The "live-note" name must match the one giveBack exits with and registersAgain treats as
        // our own.
        if (closed || !gate.tryEnter("live-note")) return null
        return Turn().also { current = it }
    }

    /**
     * What happened to the request to let go of the model.
     */
    sealed interface Closing {
        /** A turn of our own holds the model; its giveBack frees it. */
        data object ByOwnWork : Closing

        /** Somebody else holds the gate. */
        data class LeftTo(val holder: String?) : Closing

        /** The model is being freed now. */
        data object Now : Closing
    }

    /**
     * Stops anything from taking the model again, and frees it if nobody holds it. The freeing
     * runs on [closeScope].
     */
    fun close(): Closing {
        // Set first, so no new turn starts even when freeing is left to another holder.
        closed = true
        // Because closed is now set, this turn's giveBack frees the model.
        if (current != null) return Closing.ByOwnWork
        // Holding the gate under its own name keeps tryTake out while the model is freed.
        if (!gate.tryEnter("recorder-release")) return Closing.LeftTo(gate.holder.value)
        // UNDISPATCHED runs freeModel in the caller up to its first suspension, so freeing begins
        // before close returns.
        closeScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                freeModel()
            } finally {
                gate.exit("recorder-release")
            }
        }
        return Closing.Now
    }

    companion object {
        /**
         * Whether the model is loaded in the background for real-time live notes.
         */
        fun loadsInBackground(
            mayLoadNow: Boolean,
            strategy: InsightStrategy,
            mode: RecordingMode,
            finishing: Boolean,
            writesLiveNotes: Boolean,
        ): Boolean =
            mayLoadNow && writesLiveNotes &&
                strategy == InsightStrategy.REAL_TIME &&
                mode != RecordingMode.SIMPLE_LISTENING &&
                mode != RecordingMode.LONG_MEETING &&
                !finishing

        /**
         * Whether the previous holder should register again: nobody holds the gate now, and the
         * previous holder was someone other than the live note.
         */
        fun registersAgain(before: String?, holder: String?): Boolean =
            holder == null && before != null && before != "live-note"
    }
}
