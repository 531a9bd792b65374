package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeKind
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.readingLanguage
import com.lansavio.domain.usecase.llm.AnswerChecks
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.PromptRules
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/**
 * Asks the model for the topics of one recording, from its speech and, where they fit, its notes,
 * and files them into the shared mind map.
 *
 * A recording with too little to read is still stored as read, without topics, so it is not
 * picked up again.
 */
class MapRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val mindMapRepository: MindMapRepository,
    private val llmRepository: LlmRepository,
    private val resourceProvider: ResourceProvider,
    private val notesLanguage: NotesLanguageResolver,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val mapLog: MindMapLog = MindMapLog.NONE,
) {

    sealed interface Outcome {
        /** Stored; [themeIds] are the themes the topics were filed under. */
        data class Mapped(val themeIds: List<String>) : Outcome

        /** No session, or too little said to map. */
        data object Skipped : Outcome

        /** The model answered, but the answer could not be parsed. */
        data object Unreadable : Outcome

        /** The model gave no answer. */
        data object ModelFailed : Outcome

        /** Anything else went wrong. */
        data object Failed : Outcome
    }

    suspend operator fun invoke(sessionId: String): Outcome {
        try {
            val session = transcriptionRepository.getSession(sessionId).first() ?: return Outcome.Skipped
            val lines = transcriptionRepository.getLinesWithReadings(sessionId)
            val said = lines.said.filter { it.isComplete }.sortedBy { it.timestamp }
            if (!hasEnoughText(said)) return Outcome.Skipped

            val segments = lines.readable.filter { it.isComplete }.sortedBy { it.timestamp }
            val heard = transcriptOf(segments)
            // Notes are left out when they would make the input too long for one read
            val notes =
                transcriptionRepository.getInsightsBySession(sessionId).first()
                    .takeUnless { ReadableSegments.needsReader(MindTopics.input(session, it, heard)) }
                    ?: emptyList()

            val input = MindTopics.input(session, notes, heard)
            val spoken = MindTopics.spoken(segments)

            if (ReadableSegments.needsReader(input) ||
                !MindTopics.readsNotes(session, notes) && !hasEnoughText(segments)
            ) {
                val chars = transcriptChars(said)
                return Outcome.Mapped(store(sessionId, emptyList(), spoken, readChars = chars))
            }

            val language =
                readingLanguage(notesLanguage, session, if (lines.readByReader) transcriptOf(said) else input)
            val systemPrompt = resourceProvider.getMindTopicsPrompt(language)
            val grammar = OutputGrammar.JsonSchema(MindTopics.SCHEMA)
            val reply =
                llmRepository.answerOrNull(input, systemPrompt, MAX_TOKENS, grammar)
                    ?: return Outcome.ModelFailed
            val picked = MindTopics.parse(reply) ?: return Outcome.Unreadable
            // Stop here if the work was cancelled while the model was answering
            coroutineContext.ensureActive()

            // Topics and points the prompt rules or the transcript do not support are dropped before storing.
            val checked =
                MindTopics.screened(
                    picked,
                    AnswerChecks(rules = PromptRules.of(systemPrompt), spoken = heard),
                )
            log(sessionId, MindMapLog.What.TOPICS, checked.droppedTopics)
            log(sessionId, MindMapLog.What.POINTS, checked.droppedPoints)
            val topics = MindTopics.kept(checked.topics, MindTopics.vocabulary(spoken, notes))
            return Outcome.Mapped(store(sessionId, topics, spoken, transcriptChars(said)))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return Outcome.Failed
        }
    }

    private fun log(sessionId: String, what: MindMapLog.What, drops: Map<AnswerDrop, Int>) {
        for (why in AnswerDrop.entries) {
            drops[why]?.let { mapLog.dropped(sessionId, it, what, why) }
        }
    }

    /**
     * Replaces this recording's part of the map in one transaction and returns the ids of the themes
     * its topics were filed under.
     */
    private suspend fun store(
        sessionId: String,
        topics: List<MindTopics.Topic>,
        spoken: List<MindTopics.Spoken>,
        readChars: Int,
    ): List<String> =
        mindMapRepository.inTransaction {
            val recordedAt = now()
            // Whatever this recording filed before is dropped first
            mindMapRepository.forgetSession(sessionId)

            val touched = LinkedHashSet<String>()
            if (topics.isEmpty()) {
                // The read is still recorded, without any node
                mindMapRepository.markReadWithoutTopics(sessionId, readChars)
            } else {
                // One matcher for the whole recording; nodes created below are added to it as they go
                val matcher = ThemeMatcher(mindMapRepository.allNodesNow())
                // Topics placed on the same node share one link row.
                val points = mutableMapOf<String, MutableList<MindTopics.Topic>>()
                for (topic in topics) {
                    val (leaf, theme) = place(topic, matcher, recordedAt)
                    touched += theme.id
                    points.getOrPut(leaf.id) { mutableListOf() } += topic
                }
                for ((id, gathered) in points) {
                    val merged = MindTopics.points(gathered.flatMap { it.points })
                    // The spoken segments that carry the content words of the first topic's label.
                    val stems = MindWords.contentStems(gathered.first().label).toSet()
                    val speech = MindTopics.segmentIds(stems, spoken)
                    mindMapRepository.link(id, sessionId, merged, speech, recordedAt)
                }
                mindMapRepository.markStale(touched)
            }
            mindMapRepository.cleanup()
            touched.toList()
        }

    /** Finds or creates the node for [topic] and returns it with the theme it sits under. */
    private suspend fun place(
        topic: MindTopics.Topic,
        matcher: ThemeMatcher,
        recordedAt: Long,
    ): Pair<MindNode, MindNode> =
        when (val place = matcher.placeOf(topic.key)) {
            is ThemeMatcher.Place.OnTopic -> place.topic to place.theme
            is ThemeMatcher.Place.UnderTheme ->
                newNode(topic, MindNodeKind.TOPIC, place.theme.id, matcher, recordedAt) to place.theme
            ThemeMatcher.Place.NewTheme -> {
                val theme = newNode(topic, MindNodeKind.THEME, parentId = null, matcher, recordedAt)
                newNode(topic, MindNodeKind.TOPIC, theme.id, matcher, recordedAt) to theme
            }
        }

    private suspend fun newNode(
        topic: MindTopics.Topic,
        kind: MindNodeKind,
        parentId: String?,
        matcher: ThemeMatcher,
        recordedAt: Long,
    ): MindNode =
        MindNode(
            id = newId(),
            kind = kind,
            label = topic.label,
            matchKey = topic.key,
            parentId = parentId,
            createdAt = recordedAt,
            updatedAt = recordedAt,
        ).also {
            mindMapRepository.upsertNode(it)
            // Added to the matcher right away, so later topics of this recording can match it.
            matcher.add(it)
        }

    companion object {
        /** Answer budget for the topics call. */
        private const val MAX_TOKENS = 768

        /** True when the complete segments hold at least 40 characters of trimmed text. */
        fun hasEnoughText(segments: List<TranscriptionSegment>): Boolean =
            segments.filter { it.isComplete }.sumOf { it.text.trim().length } >= 40

        /** Code points of the complete segments' trimmed text. */
        private fun transcriptChars(segments: List<TranscriptionSegment>): Int =
            segments.filter { it.isComplete }.sumOf { it.text.trim().codePointCount(0, it.text.trim().length) }

        private fun transcriptOf(segments: List<TranscriptionSegment>): String =
            segments.joinToString(" ") { it.text.trim() }.trim()
    }
}
