package com.lansavio.ui.debug

import com.lansavio.data.database.dao.LlmInsightDao
import com.lansavio.data.database.dao.TodoDao
import com.lansavio.data.database.dao.TranscriptionSegmentDao
import com.lansavio.data.database.dao.TranscriptionSessionDao
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCapture

/**
 * Debug helper that writes Malayalam recordings into the database, together with
 * English insights and to-dos for the older ones.
 */
object MalayalamSeed {

    /** Fixed session ids of the seeded older recordings. */
    const val JUNK = "ml-seed-junk"
    const val EDITED = "ml-seed-edited"
    /**
     * Only a prefix: seed appends the current time, so each "new" run gets a distinct id, while
     * JUNK and EDITED stay fixed across runs.
     */
    private const val NEW = "ml-seed-new"

    /**
     * Holds the session ids in the order they were written and the clamped line count.
     */
    data class Seeded(val sessionIds: List<String>, val lines: Int)

    // Bounds for the number of segments written per recording.
    const val MAX_LINES = 3_000
    const val DEFAULT_LINES = 400

    /** Spoken length given to each seeded line. */
    private const val LINE_MS = 4_000L
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 86_400_000L

    suspend fun seed(
        kind: String,
        lines: Int,
        sessionDao: TranscriptionSessionDao,
        segmentDao: TranscriptionSegmentDao,
        insightDao: LlmInsightDao,
        todoDao: TodoDao,
        queue: FinishingQueue,
        now: Long = System.currentTimeMillis(),
    ): Seeded {
        // Out-of-range counts are clamped: 0 or -5 becomes 1, and 5000 becomes 3000.
        val n = lines.coerceIn(1, MAX_LINES)
        val ids = mutableListOf<String>()

        // Any kind other than "backfill", "new" or "both" writes nothing and returns an empty id
        // list.
        if (kind == "backfill" || kind == "both") {
            // Two older recordings, two days and one day back.
            junk(JUNK, n, now - 2 * DAY_MS, sessionDao, segmentDao, insightDao, todoDao)
            junk(EDITED, n, now - DAY_MS, sessionDao, segmentDao, insightDao, todoDao)

            // The second one gets a name, note and to-do that look edited by hand.
            sessionDao.updateName(EDITED, "My own name for it")
            // editedAt is one hour after EDITED's createdAt. With 400 lines the insight is stamped
            // 1,600,000 ms after creation, so the edit comes later. With 3,000 lines the insight
            // is stamped 12,000,000 ms after creation, so the edit comes earlier.
            insightDao.updateNote(
                insightId = "$EDITED-ins0",
                newTitle = "His title",
                newContent = "- What he wrote himself.",
                newTasks = null,
                editedAt = now - DAY_MS + HOUR_MS,
            )
            // This to-do's updatedAt is one minute after its createdAt, unlike the junk to-do,
            // whose two times are equal.
            todoDao.upsert(
                todo(EDITED, suffix = "his", text = "Call the office about the papers",
                    foundAt = now - DAY_MS, changedAfterMs = 60_000L).toEntity(),
            )
            ids += listOf(JUNK, EDITED)
        }

        if (kind == "new" || kind == "both") {
            // A fresh, unnamed recording handed straight to the finishing queue.
            val id = "$NEW-$now"
            // Backdating by n lines makes the recording end at now: 400 lines start 1,600,000 ms
            // earlier.
            recording(id, name = null, lines = n, createdAt = now - n * LINE_MS, sessionDao, segmentDao)
            // Called only after the session and all of its segments are written.
            queue.handOff(id, recognizerFailed = false)
            ids += id
        }

        return Seeded(ids, n)
    }

    private suspend fun junk(
        id: String,
        lines: Int,
        createdAt: Long,
        sessionDao: TranscriptionSessionDao,
        segmentDao: TranscriptionSegmentDao,
        insightDao: LlmInsightDao,
        todoDao: TodoDao,
    ) {
        // A recording marked as due for a redo, with an English insight and to-do.
        recording(id, name = "Workflow Kettle Challenges", lines, createdAt, sessionDao, segmentDao, redoDue = true)

        // The insight is stamped at the recording's end and cites the first segment through a JSON
        // array string.
        insightDao.insert(
            LlmInsightEntity(
                id = "$id-ins0",
                sessionId = id,
                title = "Workflow challenges",
                content = "- The workflow has problems.\n- The kettle needs a plan.",
                timestamp = createdAt + lines * LINE_MS,
                sourceSegmentIds = "[\"$id-seg0\"]",
            ),
        )

        todoDao.upsert(todo(
            id, suffix = "junk", text = "Fix the workflow kettle",
            foundAt = createdAt + lines * LINE_MS, changedAfterMs = 0L,
        ).toEntity())
    }

    private suspend fun recording(
        id: String,
        name: String?,
        lines: Int,
        createdAt: Long,
        sessionDao: TranscriptionSessionDao,
        segmentDao: TranscriptionSegmentDao,
        redoDue: Boolean = false,
    ) {
        // inputLanguage falls back to "" when the language has no code. redoDue is set on the
        // entity copy because the session model is not given it.
        sessionDao.insert(
            TranscriptionSession(
                id = id,
                name = name,
                createdAt = createdAt,
                lastModifiedAt = createdAt + lines * LINE_MS,
                inputLanguage = RecordingLanguage.MALAYALAM.code ?: "",
                durationMs = lines * LINE_MS,
                transcriptModel = SpeechModelId.INDICCONFORMER_ML.id,
                language = RecordingLanguage.MALAYALAM,
            ).toEntity().copy(redoDue = redoDue),
        )

        // Segment i is stamped at createdAt + (i + 1) * 4000, so the last one lands on
        // lastModifiedAt. The text cycles through SENTENCES, so i = 7 takes the second sentence.
        repeat(lines) { i ->
            segmentDao.insert(
                TranscriptionSegmentEntity(
                    id = "$id-seg$i",
                    sessionId = id,
                    text = SENTENCES[i % SENTENCES.size],
                    timestamp = createdAt + (i + 1) * LINE_MS,
                    isComplete = true,
                ),
            )
        }
    }

    private fun todo(sessionId: String, suffix: String, text: String, foundAt: Long, changedAfterMs: Long): Todo =
        Todo(
            id = "$sessionId-todo-$suffix",
            sessionId = sessionId,
            text = text,
            capture = TodoCapture.INFERRED,
            sourceSegmentIds = listOf("$sessionId-seg0"),
            createdAt = foundAt,
            updatedAt = foundAt + changedAfterMs,
        )

    /** Lines cycled through the seeded segments: mostly Malayalam, one English. */
    private val SENTENCES = listOf(
        "നമുക്ക് നാളെ രാവിലെ ഓഫീസിൽ കാണാം, എല്ലാവരും സമയത്ത് എത്തണം.",
        "പേപ്പറുകൾ എല്ലാം ഓഫീസിലേക്ക് കൊണ്ടുവരണം, പിന്നെ ബജറ്റ് നോക്കണം.",
        "അതിനുശേഷം നമ്മൾ ഒരുമിച്ച് മാർക്കറ്റിൽ പോയി സാധനങ്ങൾ വാങ്ങും.",
        "ലോഞ്ച് മാർച്ചിലേക്ക് മാറ്റാൻ നമ്മൾ തീരുമാനിച്ചു.",
        "ശരി.",
        "The budget meeting moves to Thursday afternoon, and the slides go out before then.",
    )
}
