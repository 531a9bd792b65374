package com.lansavio.domain.usecase.audio

import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.repository.AudioFileInfo
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Carries out the audio retention policy. The policy itself is
 * [AudioRetentionRules]; this class does the IO: it lists the audio, reads the
 * recordings it belongs to and whether they hold content worth keeping, asks
 * which sessions are in use right now, and then carries out the planned
 * deletions and compressions.
 *
 * A recording whose audio is due for deletion loses the whole recording only
 * when it holds no content: no notes, no segment with speech and no todos.
 * Sessions reported by [inUse] are skipped.
 */
class ApplyAudioRetentionUseCase(
    private val audioRepository: RecordingAudioRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val todoRepository: TodoRepository,
    private val settingsRepository: SettingsRepository,
    private val inUse: suspend () -> Set<String>,
    private val now: () -> Long = System::currentTimeMillis,
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val deleteRecording: suspend (String) -> Result<Unit> =
        transcriptionRepository::deleteSession,
) {
    /** Files and recordings are read once per run, not once per file. */
    suspend fun plan(
        compressAfterDays: Int?,
        deleteAfterDays: Int?,
        atMs: Long = now(),
    ): AudioRetentionRules.Plan {
        // Both settings off means nothing is listed or read.
        if (compressAfterDays == null && deleteAfterDays == null) {
            return AudioRetentionRules.Plan()
        }
        val files = audioRepository.inventory()
        if (files.isEmpty()) return AudioRetentionRules.Plan()

        val items = transcriptionRepository.getAllSessions().first()
        // Read once for planning; invoke asks again before each file.
        val openedInUse = inUse()

        fun planWith(recordings: List<AudioRetentionRules.Recording>) = AudioRetentionRules.plan(
            files = files,
            sessions = recordings,
            now = atMs,
            compressAfterDays = compressAfterDays,
            deleteAfterDays = deleteAfterDays,
            inUse = openedInUse,
        )

        val first = planWith(items.map { it.forRules(holdsContent = true) })
        if (first.deleteAudio.isEmpty()) return first

        // Only recordings about to lose their audio are checked for content;
        // the rest count as holding it.
        val losingAudio = first.deleteAudio.mapTo(HashSet()) { it.sessionId }
        return planWith(
            items.map { item ->
                item.forRules(
                    holdsContent = item.session.id !in losingAudio ||
                        holdsContent(item.session.id, item.hasNotes),
                )
            },
        )
    }

    /**
     * Plans with the current settings, then re-checks each planned file against
     * the store right before acting on it. A file is never given a harsher
     * action than the one that was planned.
     */
    suspend operator fun invoke(onFile: (FileDone) -> Unit = {}): Outcome {
        val settings = settingsRepository.getSettings().first()
        val plan = plan(settings.audioCompressAfterDays, settings.audioDeleteAfterDays)

        // Steps run in this order: recording deletions, then audio deletions, then compressions.
        val steps = plan.deleteRecording.map { it.sessionId to Action.DELETE_RECORDING } +
            plan.deleteAudio.map { it.sessionId to Action.DELETE_AUDIO } +
            plan.compress.map { it.sessionId to Action.COMPRESS }

        var outcome = Outcome()
        for ((sessionId, planned) in steps) {
            // Cancellation is checked only between files; a file already being handled is
            // finished.
            coroutineContext.ensureActive()

            // Asked before every file, so a session opened during the run is
            // left alone.
            if (sessionId in inUse()) {
                outcome = outcome.copy(skippedInUse = outcome.skippedInUse + 1)
                continue
            }

            val due = dueNow(sessionId, planned)
            if (due == null) {
                // The audio is gone, or the current settings no longer call for
                // this action.
                outcome = outcome.copy(noLongerDue = outcome.noLongerDue + 1)
                continue
            }

            val (file, action) = due
            // Measured from nanoTime so the duration is not affected by wall-clock changes.
            val started = elapsedMs()
            // Not cancellable, so an action and its check finish together.
            val result = withContext(NonCancellable) { apply(file, action) }
            // A compression that freed 0 bytes is not reported through onFile.
            if (action == Action.COMPRESS && result.getOrNull() == 0L) {
                // Nothing was freed: the file was already compressed.
                outcome = outcome.copy(noLongerDue = outcome.noLongerDue + 1)
                continue
            }
            val done = FileDone(
                sessionId = sessionId,
                action = action,
                freedBytes = result.getOrElse { 0L },
                ms = elapsedMs() - started,
                error = result.exceptionOrNull(),
            )
            outcome = outcome.counting(done)
            onFile(done)
        }
        return outcome
    }

    /**
     * What must happen to [sessionId], read from the store *now*, or null when
     * nothing does or when it would be harsher than [planned].
     */
    private suspend fun dueNow(sessionId: String, planned: Action): Pair<AudioFileInfo, Action>? {
        // No audio left for the session, so the caller counts the step as noLongerDue.
        val file = audioRepository.inventoryOf(sessionId) ?: return null
        val settings = settingsRepository.getSettings().first()
        val recording = transcriptionRepository.getSession(sessionId).first()
            ?.let {
                AudioRetentionRules.Recording(
                    sessionId = it.id,
                    createdAt = it.createdAt,
                    durationMs = it.durationMs,
                    holdsContent = true,
                )
            }
        val plan = AudioRetentionRules.plan(
            files = listOf(file),
            sessions = listOfNotNull(recording),
            now = now(),
            compressAfterDays = settings.audioCompressAfterDays,
            deleteAfterDays = settings.audioDeleteAfterDays,
            inUse = emptySet(),
        )
        val action = if (plan.deleteAudio.isEmpty()) {
            // Not old enough to delete; maybe old enough to compress.
            if (plan.compress.isEmpty()) return null
            Action.COMPRESS
        } else if (planned != Action.DELETE_RECORDING || recording == null) {
            Action.DELETE_AUDIO
        } else if (holdsContentNow(sessionId)) {
            // The recording holds content: only its audio goes.
            Action.DELETE_AUDIO
        } else {
            Action.DELETE_RECORDING
        }
        // This relies on the declaration order of Action: COMPRESS < DELETE_AUDIO <
        // DELETE_RECORDING. A step planned as DELETE_AUDIO may come back as COMPRESS, but never as
        // DELETE_RECORDING.
        return if (action <= planned) file to action else null
    }

    private suspend fun apply(file: AudioFileInfo, action: Action): Result<Long> =
        when (action) {
            Action.COMPRESS -> audioRepository.compress(file.sessionId)
            Action.DELETE_AUDIO -> {
                audioRepository.delete(file.sessionId)
                // Whether the file is gone is judged by checking afterwards, not by a result from
                // delete. A file still present counts as failed.
                if (audioRepository.hasAudio(file.sessionId)) {
                    Result.failure(IllegalStateException("The audio is still there"))
                } else {
                    // The size comes from the inventory read in dueNow, not from a fresh size
                    // after deletion.
                    Result.success(file.bytes)
                }
            }
            Action.DELETE_RECORDING ->
                deleteRecording(file.sessionId).map { file.bytes }
        }

    /** [holdsContent], with the session's insights read now standing in for notes. */
    private suspend fun holdsContentNow(sessionId: String): Boolean =
        holdsContent(sessionId, transcriptionRepository.getInsightsBySession(sessionId).first().isNotEmpty())

    /**
     * Whether a recording holds anything besides its audio: notes, a segment
     * with speech, or todos.
     */
    private suspend fun holdsContent(sessionId: String, hasNotes: Boolean): Boolean {
        if (hasNotes) return true
        if (transcriptionRepository.getSegmentsBySession(sessionId).first()
            .any { DiscardSilentRecordingUseCase.holdsSpeech(it.text) }
        ) return true
        return todoRepository.observeForSession(sessionId).first().isNotEmpty()
    }

    private fun SessionListItem.forRules(holdsContent: Boolean) =
        AudioRetentionRules.Recording(
            sessionId = session.id,
            createdAt = session.createdAt,
            durationMs = session.durationMs,
            holdsContent = holdsContent,
        )

    // The order of these constants ranks how harsh each action is, and dueNow compares them with
    // <=. Reordering them changes which actions are allowed.
    enum class Action { COMPRESS, DELETE_AUDIO, DELETE_RECORDING }

    data class FileDone(
        val sessionId: String,
        val action: Action,
        val freedBytes: Long,
        val ms: Long,
        val error: Throwable? = null,
    )

    data class Outcome(
        val compressed: Int = 0,
        val audioDeleted: Int = 0,
        val recordingsDeleted: Int = 0,
        val failed: Int = 0,
        /** In use when the sweep reached them. */
        val skippedInUse: Int = 0,
        /** Planned, but no longer due by the time the file was reached. */
        val noLongerDue: Int = 0,
        val freedBytes: Long = 0L,
    )

    private fun Outcome.counting(done: FileDone): Outcome = when {
        // A failed file freed nothing.
        done.error != null -> copy(failed = failed + 1)
        done.action == Action.COMPRESS -> copy(
            compressed = compressed + 1,
            freedBytes = freedBytes + done.freedBytes,
        )
        done.action == Action.DELETE_AUDIO -> copy(
            audioDeleted = audioDeleted + 1,
            freedBytes = freedBytes + done.freedBytes,
        )
        else -> copy(
            recordingsDeleted = recordingsDeleted + 1,
            freedBytes = freedBytes + done.freedBytes,
        )
    }
}
