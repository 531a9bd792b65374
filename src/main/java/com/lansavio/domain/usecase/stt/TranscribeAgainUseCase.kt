package com.lansavio.domain.usecase.stt

import com.lansavio.domain.language.MalayalamText
import com.lansavio.domain.language.SpokenLanguage
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.VadParameters
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.domain.usecase.transcription.LinesLog
import com.lansavio.domain.usecase.transcription.TranscriptJoiner
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Re-transcribes the stored audio of a recording and replaces its lines. Insights, todos and
 * links follow their source lines by the audio placed under them.
 */
class TranscribeAgainUseCase(
    private val sttRepository: SttRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val todoRepository: TodoRepository,
    private val audioRepository: RecordingAudioRepository,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val linesLog: LinesLog = LinesLog.NONE,
) {
    /**
     * @param sessionId the recording to redo.
     * @param model the model to use; if it doesn't understand the recording's language, nothing runs.
     * @param onProgress reports the progress of the transcription.
     */
    suspend operator fun invoke(
        sessionId: String,
        model: SpeechModelId = SpeechModelId.LIVE,
        onProgress: (Float) -> Unit = {},
    ): Result<TranscribeAgainOutcome> = try {
        // Cancellation is rethrown so the calling coroutine still stops; any other exception
        // becomes a failure result instead of escaping.
        transcribe(sessionId, model, onProgress)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    private suspend fun transcribe(
        recordingId: String,
        modelId: SpeechModelId,
        onProgress: (Float) -> Unit,
    ): Result<TranscribeAgainOutcome> {
        // Missing audio is a normal outcome, NoAudio, while a missing recording is a failure;
        // audio is looked up first.
        val audio = audioRepository.find(recordingId)
            ?: return Result.success(TranscribeAgainOutcome.NoAudio)
        val recording = transcriptionRepository.getSession(recordingId).first()
            ?: return Result.failure(IllegalStateException("The recording no longer exists"))

        // The language is detected from the current lines and then passed through
        // SpeechModelChoice.languageFor together with the model.
        val language = SpokenLanguage.of(transcriptionRepository.getSegmentsBySession(recordingId).first())
            .let { SpeechModelChoice.languageFor(modelId, it) }
        // These checks come before transcribeAudio, so a rejected model costs no transcription
        // work.
        if (modelId.understands(language).not()) {
            return Result.failure(
                IllegalArgumentException("${modelId.id} doesn't know the language of the recording"),
            )
        }
        // a Translate recording stays in English or German
        if (SpeechModelChoice.mayTranscribe(modelId, recording.mode).not()) {
            return Result.failure(
                IllegalArgumentException("A Translate recording stays in English or German"),
            )
        }

        // Each returned line is cleaned before the speech test, so holdsSpeech judges the cleaned
        // text.
        val spoken = sttRepository.transcribeAudio(
            audio,
            modelId,
            // A language the model is not told of goes as a blank one.
            language.orEmpty(),
            onProgress,
        )
            .map { it.copy(text = MalayalamText.clean(it.text)) }
            .filter { DiscardSilentRecordingUseCase.holdsSpeech(it.text) }

        // Returning here leaves the stored lines, audio map, model and language unchanged.
        if (spoken.isEmpty()) {
            // nothing heard; leave what is there
            return Result.success(TranscribeAgainOutcome.NoSpeech)
        }
        // Each spoken line gets a fresh id. Its stamp is the wall-clock time at the end of its
        // span, and its capture is taken from the audio runs at the start of its span.
        val produced = spoken.map { line ->
            TranscriptJoiner.Line(
                id = newId(),
                text = line.text,
                span = line.span,
                stamp = audio.wallClockAt(line.span.endMs, recording.createdAt),
                capture = TranscriptJoiner.captureAt(audio.runs, line.span.startMs),
            )
        }
        // where each new line sits in the audio
        val newPlaces = produced.zip(spoken) { line, said -> line.id to said.span }
        // Once writing starts it runs to the end, so a cancellation cannot leave new lines stored
        // with the old audio map, model or language.
        return withContext(NonCancellable) {
            rehome(recordingId, modelId, audio, recording.createdAt, produced, newPlaces)
        }
    }

    private suspend fun rehome(
        recordingId: String,
        model: SpeechModelId,
        audio: RecordingAudio,
        startedAt: Long,
        produced: List<TranscriptJoiner.Line>,
        after: List<Pair<String, AudioSpan>>,
    ): Result<TranscribeAgainOutcome> {
        // where each old line sat in the audio
        val existing = transcriptionRepository.getSegmentsBySession(recordingId).first()
        // Maps each old line id to its span, keyed the same way as the source lists so that
        // foundIn can match them by audio position.
        val before = before(existing, audio, startedAt)
        // Turns each insight id into the ids of its source lines, rewritten to new line ids.
        val insights = transcriptionRepository.getInsightsBySession(recordingId).first()
            .associate { it.id to it.sourceSegmentIds }
            .foundIn(before, after)
        val tasks = todoRepository.observeForSession(recordingId).first()
            .associate { it.id to it.sourceSegmentIds }
            .foundIn(before, after)
        val links = transcriptionRepository.getLinkSources(recordingId).foundIn(before, after)

        // which insights cite each new line
        val reusedBy = HashMap<String, MutableSet<String>>()
        // Inverts the insight map, so an insight A citing new lines n1 and n2 gives n1 → {A} and
        // n2 → {A}.
        insights.forEach { (insight, lines) -> lines.forEach { reusedBy.getOrPut(it) { hashSetOf() }.add(insight) } }
        // The language for joining is detected from the new texts, using throwaway segments built
        // only for that detection.
        val output = TranscriptJoiner.join(
            produced.map { it.copy(citedBy = reusedBy[it.id].orEmpty()) },
            TranscriptJoiner.maxSpeechMsOf(VadParameters.FILE),
            SpokenLanguage.of(produced.map { TranscriptionSegment(it.id, recordingId, it.text, it.stamp, true) }),
        )

        // Maps each new line id to the id of the group it ended up in, which inGroups relies on.
        val grouped = output.groupIds()
        val lines = output.groups.map { group ->
            // lines are stored Malayalam-clean
            TranscriptionSegment(
                id = group.id,
                sessionId = recordingId,
                text = MalayalamText.clean(group.text),
                timestamp = group.stamp,
                isComplete = true,
            )
        }

        // On failure this returns early, so the audio map, model and language are left as they
        // were.
        transcriptionRepository.replaceSegments(
            sessionId = recordingId,
            segments = lines,
            insightSources = insights.inGroups(grouped),
            todoSources = tasks.inGroups(grouped),
            linkSources = links.inGroups(grouped),
        ).onFailure { return Result.failure(it) }

        // the audio follows only once the lines are safely stored
        audioRepository.replaceLines(recordingId, output.groups.mapNotNull { group -> group.span?.let { group.id to it } }.toMap())
        transcriptionRepository.setTranscriptModel(recordingId, model.id)
        // The session is read again for its current language, with ENGLISH_OR_GERMAN as the
        // fallback when the session or its language is absent.
        val appliedAt = transcriptionRepository.getSession(recordingId).first()?.language ?: RecordingLanguage.ENGLISH_OR_GERMAN
        transcriptionRepository.setLanguage(recordingId, RecordingLanguage.transcribedBy(model, appliedAt))

        // The log line is written only after every store has been updated.
        linesLog.write("${output.summary()} in $recordingId, transcribed again", null)
        return Result.success(TranscribeAgainOutcome.Replaced)
    }

    // moves each source list onto the new lines; entries that can't be placed are dropped
    private fun Map<String, List<String>>.foundIn(oldPlaces: Map<String, AudioSpan>, newPlaces: List<Pair<String, AudioSpan>>): Map<String, List<String>> =
        mapNotNull { (key, ids) -> SourceLines.find(ids, oldPlaces, newPlaces)?.let { key to it } }.toMap()

    // Every source id must be a key of groupIds, or getValue throws. Sources [n1, n2] that both
    // joined group g1 become [g1] after distinct.
    private fun Map<String, List<String>>.inGroups(groupIds: Map<String, String>): Map<String, List<String>> =
        mapValues { (_, ids) -> ids.map { groupIds.getValue(it) }.distinct() }

    // A stored span from audio.lines wins. Otherwise the span runs from startOf the line to the
    // audio position of its timestamp.
    private fun before(lines: List<TranscriptionSegment>, audio: RecordingAudio, startedAt: Long): Map<String, AudioSpan> =
        lines.associate { line ->
            line.id to (audio.lines[line.id] ?: AudioSpan(audio.startOf(line, startedAt), audio.positionAt(line.timestamp, startedAt)))
        }
}
