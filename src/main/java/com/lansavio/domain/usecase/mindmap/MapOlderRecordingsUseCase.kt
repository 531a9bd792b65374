package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first

/**
 * Links every un-mapped recording to its topic(s), one recording at a time via
 * [MapRecordingUseCase], then refreshes the digests of the topics it touched.
 *
 * Single-flight via [running] so two runs never link concurrently, and [shouldYield] lets a run
 * stop early while keeping the work already done.
 */
class MapOlderRecordingsUseCase(
    private val mindMapRepository: MindMapRepository,
    /** Per-recording mapper. Maps ONE session into its topic(s). */
    private val mapRecording: MapRecordingUseCase,
    /** Writes a digest for every topic the linking touched. */
    private val refreshThemeSummaries: RefreshThemeSummariesUseCase,
    private val llmProcessingService: LlmProcessingServiceController,
) {
    companion object {
        /**
         * Held in the companion object, so single-flight applies across every instance of this
         * class, not just one.
         */
        private val running = AtomicBoolean(false)
    }

    sealed interface Progress {
        /** [index] of [total] recordings, 1-based. */
        data class Linking(val index: Int, val total: Int) : Progress

        /** Writing a digest for each topic the linking just changed. */
        data class Learning(val index: Int, val total: Int) : Progress
    }

    sealed interface Outcome {
        /** Another linking run is already in progress. */
        data object AlreadyRunning : Outcome

        data class Finished(
            val mapped: Int,
            /** Recordings with no topic found, or that could not be read. */
            val withoutTopics: Int,
            /** Topic digests now written or refreshed. */
            val summaries: Int,
            /** Stopped early; everything done is kept. */
            val yielded: Boolean = false,
        ) : Outcome

        /** The model became unavailable/failed. [mapped] are already kept. */
        data class ModelFailed(val mapped: Int) : Outcome
    }

    suspend operator fun invoke(
        shouldYield: () -> Boolean = { false },
        /** Recordings to leave out of this pass. */
        leaveOut: Set<String> = emptySet(),
        onProgress: (Progress) -> Unit = {},
    ): Outcome {
        // A losing caller returns before the try, so it never clears the flag the active run still
        // holds.
        if (!running.compareAndSet(false, true)) return Outcome.AlreadyRunning
        try {
            llmProcessingService.startProcessing("map-older")
            return run(shouldYield, leaveOut, onProgress)
        } finally {
            llmProcessingService.stopProcessing("map-older")
            // The flag is cleared in finally, so a cancelled or failed run still lets the next run
            // start.
            running.set(false)
        }
    }

    private suspend fun run(
        shouldYield: () -> Boolean,
        leaveOut: Set<String>,
        onProgress: (Progress) -> Unit,
    ): Outcome {
        val ids = try {
            mindMapRepository.unmappedSessionIds().first().filterNot { it in leaveOut }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being reported as ModelFailed.
            throw e
        } catch (e: Exception) {
            return Outcome.ModelFailed(0) // can't even read the list - nothing to do
        }

        var mapped = 0
        var withoutTopics = 0
        // A set, so a topic several recordings link to gets one digest: A→{t1,t2}, B→{t2} gives
        // two digests.
        val touched = mutableSetOf<String>()

        for ((index, sessionId) in ids.withIndex()) {
            // Yield only between recordings; the first recording always runs.
            if (index > 0 && shouldYield()) return Outcome.Finished(mapped, withoutTopics, 0, yielded = true)

            onProgress(Progress.Linking(index + 1, ids.size))
            when (val outcome = mapRecording(sessionId)) {
                is MapRecordingUseCase.Outcome.Mapped -> {
                    // A Mapped result with no topics counts as withoutTopics, not mapped.
                    if (outcome.themeIds.isEmpty()) withoutTopics += 1
                    else {
                        mapped += 1
                        touched += outcome.themeIds
                    }
                }
                MapRecordingUseCase.Outcome.Unreadable -> withoutTopics += 1
                // Skipped counts toward neither total, so mapped + withoutTopics can be less than
                // ids.size.
                MapRecordingUseCase.Outcome.Skipped -> Unit
                // Stop on a model failure; what was mapped so far is kept.
                MapRecordingUseCase.Outcome.ModelFailed,
                MapRecordingUseCase.Outcome.Failed -> return Outcome.ModelFailed(mapped)
            }
        }
        // Yielding here keeps every link made but writes no digests, so summaries is 0.
        if (shouldYield()) return Outcome.Finished(mapped, withoutTopics, 0, yielded = true)

        // Write/refresh a digest for every topic the recordings just touched.
        var yielded = false
        val summary = refreshThemeSummaries(
            touched.toList(),
            Int.MAX_VALUE,
            { shouldYield().also { if (it) yielded = true } },
            { index, total -> onProgress(Progress.Learning(index, total)) },
        )
        return when (summary) {
            is RefreshThemeSummariesUseCase.Outcome.Written ->
                Outcome.Finished(mapped, withoutTopics, summary.count, yielded)
            is RefreshThemeSummariesUseCase.Outcome.ModelFailed -> Outcome.ModelFailed(mapped)
        }
    }
}
