package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.language.MalayalamText
import com.lansavio.domain.language.SpokenLanguage
import com.lansavio.domain.model.AudioRun
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.model.VadParameters
import com.lansavio.domain.model.VadProfile
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.TranscriptLinesStep
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/**
 * Joins the short lines of one STORED session into longer ones, afterwards.
 *
 * The stored lines carry their words and the recording carries every line's
 * place, so the joined line KEEPS one place in the audio.
 *
 * Segments, the references that point at a joined-away line (notes, todos,
 * links) and the places are replaced together. When replacing the segments
 * fails, the previous places are written back and the failure is passed on.
 *
 * The writes run under [withContext]([kotlinx.coroutines.NonCancellable]) so a
 * join is not stopped halfway between the places and the lines.
 */
class JoinTranscriptLinesUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val todoRepository: TodoRepository,
    private val audioRepository: RecordingAudioRepository,
    private val settingsRepository: SettingsRepository,
    private val log: LinesLog = LinesLog.NONE,
) : TranscriptLinesStep {

    /**
     * The number of SEGMENTS joined away — `0` when there is no session,
     * nothing to join, or the join failed. Cancellation is rethrown.
     */
    override suspend fun join(sessionId: String): Int = try {
        joinLines(sessionId)
    } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so that cancelling the caller is not swallowed and
        // reported as zero joined.
        throw cancelled
    } catch (e: Exception) {
        // A failed join is logged and reported as nothing joined.
        log.write("Lines of $sessionId not joined: ${e::class.java.simpleName}", e)
        0
    }

    private suspend fun joinLines(sessionId: String): Int {
        // Without a session nothing is read or written.
        val session = transcriptionRepository.getSession(sessionId).first()
            ?: return 0
        val segments = transcriptionRepository.getSegmentsBySession(sessionId).first()
        // A line still MID-STREAMING is left out of the join and keeps its id.
        val complete = segments.filter { it.isComplete }.sortedBy { it.timestamp }
        val audio = audioRepository.find(sessionId)
        val notes = transcriptionRepository.getInsightsBySession(sessionId).first()
        val citedBy = citations(notes)

        // Without a recording every line has a null place, and no places are written later.
        val places = audio?.lines ?: emptyMap<String, AudioSpan>()
        val runs = audio?.runs ?: emptyList<AudioRun>()
        // Built from all segments, including mid-streaming ones, so their places are not taken as
        // joined away.
        val lineIds = segments.mapTo(HashSet()) { it.id }
        // Places whose line no longer exists belong to lines joined away earlier.
        val joinedAwayPlaces = places
            .filterKeys { it !in lineIds }.values

        val lines = complete.map { segment ->
            val span = places[segment.id]
            TranscriptJoiner.Line(
                id = segment.id,
                text = segment.text,
                span = span,
                stamp = segment.timestamp,
                citedBy = citedBy[segment.id].orEmpty(),
                lastPiece = span?.let { lastPieceOf(it, joinedAwayPlaces) },
                capture = span?.let { TranscriptJoiner.captureAt(runs, it.startMs) },
            )
        }

        // The longest speech one joined line may hold comes from the VAD settings.
        val joined = TranscriptJoiner.join(
            lines = lines,
            maxSpeechMs = maxSpeechMs(session),
            language = SpokenLanguage.of(segments),
        )
        // Nothing is written when nothing joins; only the summary is logged.
        if (joined.joinedAway == 0) {
            log.write("${joined.summary()} in $sessionId", null)
            return 0
        }
        val groupIds = joined.groupIds()

        // Each group becomes one complete segment with its cleaned text; the
        // MID-STREAMING segments are kept as they are.
        val newSegments = joined.groups.map { group ->
            TranscriptionSegment(
                id = group.id,
                sessionId = sessionId,
                text = MalayalamText.clean(group.text),
                timestamp = group.stamp,
                isComplete = true,
            )
        } + segments.filterNot { it.isComplete }

        // All repointing is computed from reads taken before any write, so both writes use the
        // same snapshot.
        val insightSources = notes.associate { it.id to it.sourceSegmentIds }.pointedAt(groupIds)
        val todoSources = todoRepository.observeForSession(sessionId).first()
            .associate { it.id to it.sourceSegmentIds }.pointedAt(groupIds)
        val linkSources = transcriptionRepository.getLinkSources(sessionId).pointedAt(groupIds)

        // Only groups that absorbed other lines get a new place; the rest keep theirs.
        val joinedPlaces = joined.groups
            .filter { it.lines.size > 1 }
            .mapNotNull { group -> group.span?.let { group.id to it } }

        withContext(NonCancellable) {
            // Places are written first, so a failed segment replace can restore them.
            if (audio != null) audioRepository.replaceLines(sessionId, places + joinedPlaces)
            val result = transcriptionRepository.replaceSegments(
                sessionId = sessionId,
                segments = newSegments,
                insightSources = insightSources,
                todoSources = todoSources,
                linkSources = linkSources,
            )
            val failure = result.exceptionOrNull()
            if (failure != null) {
                // Restore the previous places and pass the failure on.
                if (audio != null) audioRepository.replaceLines(sessionId, places)
                throw failure
            }
            result
        }
        log.write("${joined.summary()} in $sessionId", null)
        return joined.joinedAway
    }

    private suspend fun maxSpeechMs(session: TranscriptionSession): Long {
        // Live models use the live VAD profile, all others the file profile.
        val profile = if (
            SpeechModelId.ofTranscript(session.transcriptModel) in RecordingLanguage.LIVE_MODELS
        ) VadProfile.LIVE else VadProfile.FILE

        return TranscriptJoiner.maxSpeechMsOf(
            VadParameters.of(profile, settingsRepository.settings.first()),
        )
    }

    private companion object {

        /**
         * The joined-away place inside [span] that starts last, or [span]
         * itself when there is none.
         */
        fun lastPieceOf(
            span: AudioSpan,
            joinedAwayPlaces: Collection<AudioSpan>,
        ): AudioSpan {
            // Containment includes both edges, so a piece ending exactly at span.endMs still
            // counts.
            val inside = joinedAwayPlaces.filter {
                it.startMs >= span.startMs && it.endMs <= span.endMs
            }
            // With no joined-away piece inside, the whole span is its own last piece.
            return inside.maxByOrNull { it.startMs }
                ?: span
        }

        /** Maps each line id to the ids of the notes citing it. */
        fun citations(notes: List<LlmInsight>): Map<String, Set<String>> {
            val citedBy = HashMap<String, MutableSet<String>>()
            for (note in notes) {
                for (lineId in note.sourceSegmentIds) {
                    // A set, so a note that cites the same line twice is listed once.
                    citedBy.getOrPut(lineId) { HashSet() }.add(note.id)
                }
            }
            return citedBy
        }

        /** Repoints ids at the groups replacing them, keeping only the entries that changed. */
        fun Map<String, List<String>>.pointedAt(
            groupIds: Map<String, String>,
        ): Map<String, List<String>> = mapValues { (_, ids) ->
            ids.map { id -> groupIds[id] ?: id }.distinct()
        }.filterNot { (key, ids) -> ids == getValue(key) }
    }
}
