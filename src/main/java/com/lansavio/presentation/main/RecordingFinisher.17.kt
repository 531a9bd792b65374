package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.TranscriptProgress
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.domain.usecase.finish.BetterTranscriptRun
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.domain.usecase.finish.ReadingRun
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One shared instance, so every injection point sees the same queue and the same live state.
 */
@Singleton
class RecordingFinisher @Inject constructor(
    private val reader: ReaderAvailability,
) : FinishingQueue {

    /**
     * Null while no finish is being shown.
     */
    internal val live = MutableStateFlow<Live?>(null)

    /**
     * The state of the finish being shown: its session, the current step, the
     * transcript progress and whether it ended with no notes.
     */
    internal data class Live(
        val sessionId: String,
        val step: FinishStep? = null,
        val transcript: TranscriptProgress? = null,
        val noNotes: Boolean = false,
    )

    private data class Opening(val sessionId: String?, val microphone: Boolean)

    /** Why a running job was stopped. */
    private enum class Stop { CANCEL, KEEP_ALIVE, GONE, FAILED, CAPTURE }

    /** How a finishing job ended. */
    internal sealed interface JobEnd {
        data class Done(
            val outcome: FinishRecordingUseCase.Outcome,
            val startedAt: Long,
            val noNotes: Boolean = false,
            val recovered: Boolean = false,
            val redo: Boolean = false,
        ) : JobEnd
        data object Cancelled : JobEnd
        data object KeepAliveLost : JobEnd
        data object Gone : JobEnd
        data class Failed(val cause: Throwable?) : JobEnd
    }

    /**
     * A claimed job and the work running it; the mutable fields are updated
     * while the work runs.
     */
    private class Running(
        val job: FinishingJob,
        val work: Job,
        val startedAt: Long,
    ) {
        @Volatile var step: FinishStep? = null
        @Volatile var transcript: BetterTranscriptRun? = null
        @Volatile var reading: ReadingRun? = null
        @Volatile var stop: Stop? = null
        @Volatile var failure: Exception? = null
        @Volatile var counted = false
        /** When [step] began. */
        @Volatile var stepBeganAt = startedAt
        @Volatile var betterTranscriptSet = true
    }

    private data class Waits(val noNotes: Boolean, val reader: Boolean = false)

    companion object
}
