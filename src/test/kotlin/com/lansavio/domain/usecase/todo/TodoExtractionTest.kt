package com.lansavio.domain.usecase.todo

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.provider.AndroidResourceProvider
import com.lansavio.data.repository.TodoRepositoryImpl
import com.lansavio.data.repository.TranscriptionRepositoryImpl
import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.ThermalThrottle
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.time.RuleBasedTimeParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TodoExtractionTest {

    /** A model that loads or not, answers [answer] and keeps what it was asked. */
    private class Model(var loads: Boolean = true, var answer: String = """{"items": []}""") : LlmRepository {
        /**
         * Each generateInsight call appends its prompt text and grammar here before the flow is
         * collected, so a prompt counts as asked even if its answer is never read.
         */
        val asked = mutableListOf<Pair<String, OutputGrammar?>>()
        override suspend fun initialize(modelPath: String, systemPrompt: String?, loadImmediately: Boolean) = Result.success(Unit)
        override suspend fun updateSystemPrompt(systemPrompt: String) = Result.success(Unit)
        /**
         * This is the only member that depends on loads. The tests treat a failed reload as no
         * model being available, and they expect extraction then to report answered = false
         * without calling generateInsight.
         */
        override suspend fun reloadModel(): Result<Unit> =
            if (loads) Result.success(Unit) else Result.failure(IllegalStateException("no model"))
        override suspend fun cleanup() = Unit
        /**
         * The grammar is kept so the tests can read back the JSON schema that the use case uses to
         * constrain the answer.
         */
        override fun generateInsight(text: String, systemPrompt: String?, maxTokens: Int, grammar: OutputGrammar?): Flow<String> {
            asked += text to grammar
            // The whole answer arrives as a single chunk, so the use case sees the JSON complete
            // in one emission.
            return flow { emit(answer) }
        }
        override fun isLargeContext(inputChars: Int) = false
        override fun isMemoryConstrained() = false
        override suspend fun switchModel(modelPath: String) = Result.success(Unit)
        override fun isGenerating() = false
        override suspend fun checkAndCacheMemoryConstraint() = Unit
        override suspend fun recordConstrainedInference(inputChars: Int) = Unit
        /**
         * An empty flow means no thermal throttling is ever reported to the code under test.
         */
        override val thermalThrottleFlow: Flow<ThermalThrottle> = emptyFlow()
        override fun beginInference() = Unit
        override fun endInference() = Unit
        override fun useConservativeThreads() = Unit
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * allowMainThreadQueries lets the runBlocking tests query on the test thread. The database is
     * closed after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val model = Model()
    /**
     * A real resource provider and the rule-based time parser are used, so the prompt wording and
     * resolved times checked below are the ones the app itself produces.
     */
    private val extract = ExtractTodosUseCase(
        llmRepository = model,
        resourceProvider = AndroidResourceProvider(context),
        timeParser = RuleBasedTimeParser(),
    )

    // Wednesday, 16 December 2026, 10:00 in Berlin.
    private val zone = ZoneId.of("Europe/Berlin")
    /**
     * Reference instant in epoch milliseconds. Segment times below are offsets from it; for
     * example, t0 + 60_000 is one minute later. The prompt's date header is checked against this
     * instant in the Berlin zone.
     */
    private val t0 = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, zone).toInstant().toEpochMilli()

    @After
    fun close() = db.close()

    @Test
    fun groundingCreditsOnlyWordsThatWereSaid() {
        val said = "I need to call the landlord about the heating tomorrow."
        // The to-do's words all occur in the spoken sentence, so it is accepted. The flight to-do
        // shares none of them and is refused.
        assertTrue(TodoGrounding.isGrounded("Call the landlord about the heating", said))
        assertFalse(TodoGrounding.isGrounded("Book flights to Rome", said))
        // A to-do that adds much more than was said is not backed by it.
        assertFalse(TodoGrounding.isGrounded("Call the landlord, book flights, renew the passport, buy milk", said))
        // A lone three-letter start is too loose; a whole word is firm.
        assertFalse(TodoGrounding.isGrounded("car", "we cared a lot"))
        // Here "car" stands as a whole word in what was said, unlike the "cared" case just above,
        // so the to-do is grounded.
        assertTrue(TodoGrounding.isGrounded("Wash the car", "the car needs a wash"))
        // German: folded spelling and the "zu" infinitive count as the same word.
        assertTrue(TodoGrounding.isGrounded("Straße", "die Strasse"))
        // "anzurufen" counts as "anrufen" with "zu" inserted. "abzuholen" has the same shape but a
        // different stem, so the next check refuses it.
        assertTrue(TodoGrounding.isGrounded("anrufen", "nicht vergessen anzurufen"))
        assertFalse(TodoGrounding.isGrounded("anrufen", "nicht vergessen abzuholen"))
    }

    @Test
    fun theModelReadsTheSessionsFinishedLinesInSpokenOrderWithTheirTimes() = runBlocking {
        // s1 and s2 are finished lines of session rec and are listed out of time order. s3 is
        // unfinished, s4 belongs to another session and s5 is blank, so only s1 and s2 should
        // reach the prompt.
        val segments = listOf(
            TranscriptionSegment("s2", "rec", "Tomorrow at 3pm I meet   the landlord.", t0 + 60_000, true),
            TranscriptionSegment("s1", "rec", "I need to call the plumber.", t0, true),
            TranscriptionSegment("s3", "rec", "and then", t0 + 30_000, false),
            TranscriptionSegment("s4", "other", "Buy milk.", t0 + 10_000, true),
            TranscriptionSegment("s5", "rec", "   ", t0 + 20_000, true),
        )
        // The model cites a line the window does not have: nothing is kept, but it answered.
        model.answer = """{"items": [{"segment": "S7", "type": "task", "text": "Call the plumber", "when": "none", "capture": "explicit"}]}"""
        val found = extract("rec", segments, zone, "en")
        assertTrue(found.todos.isEmpty())
        assertTrue(found.answered)

        // single() also proves that this call asked the model exactly once.
        val (prompt, grammar) = model.asked.single()
        assertTrue(prompt, prompt.contains("2026-12-16 (Wednesday) at 10:00"))
        // Lines are renumbered S1 and S2 in time order, the triple space inside s2 is collapsed,
        // and the time parsed from S2 follows it as an indented T1 line.
        assertTrue(prompt, prompt.contains("S1 I need to call the plumber.\nS2 Tomorrow at 3pm I meet the landlord.\n  T1 = '"))
        // "Tomorrow at 3pm" is resolved against t0 in the Berlin zone to the next day at 15:00.
        assertTrue(prompt, prompt.contains("-> Thu 17 Dec 15:00 (Thursday)"))
        assertFalse(prompt, prompt.contains("S3") || prompt.contains("milk"))
        val schema = (grammar as OutputGrammar.JsonSchema).schema
        // The schema lists the line and time ids that were shown, S2 and T1, and no id of a
        // dropped line such as S3.
        assertTrue(schema, schema.contains("\"S2\"") && schema.contains("\"T1\"") && !schema.contains("\"S3\""))

        // Without lines the model is never asked; without a model nothing is answered.
        assertEquals(ExtractTodosUseCase.Found(emptyList()), extract("rec", segments.takeLast(3), zone, "en"))
        model.loads = false
        assertFalse(extract("rec", segments, zone, "en").answered)
        // asked still holds only the first prompt, so neither the empty call nor the failed-reload
        // call reached generateInsight.
        assertEquals(1, model.asked.size)
    }

    @Test
    fun aSessionRunSkipsFailsOrTakesAwayTheReplacedTodosAsTheModelAnswers() = runBlocking {
        // This audio repository never holds audio. It is needed only to build the transcription
        // repository.
        val audio = object : RecordingAudioRepository {
            override suspend fun find(sessionId: String): RecordingAudio? = null
            override suspend fun hasAudio(sessionId: String) = false
            override suspend fun replaceLines(sessionId: String, lines: Map<String, AudioSpan>) = Unit
            override suspend fun delete(sessionId: String) = Unit
            override suspend fun deleteAll() = Unit
            override suspend fun setKept(sessionId: String, kept: Boolean) = Unit
        }
        val transcriptions = TranscriptionRepositoryImpl(
            db.transcriptionSessionDao(), db.transcriptionSegmentDao(), db.llmInsightDao(), db.searchDao(),
            db.mindMapDao(), audio, db.segmentReadingDao(),
        )
        // getSettings builds a fresh flowOf from the current value on each call, so reassigning
        // settings below changes what later runs see.
        var settings = AppSettings(llmEnabled = false)
        val settingsRepository = object : SettingsRepository {
            override fun getSettings() = flowOf(settings)
            override suspend fun updateSettings(settings: AppSettings) = Unit
            override suspend fun setHomeCategoryId(id: String) = Unit
            override suspend fun setMemoryConstrainedDetected(detected: Boolean) = Unit
            override suspend fun lowerConservativeThreadsCharThreshold(chars: Int) = Unit
            override suspend fun clearLlmModelPath() = Unit
        }
        // Counts calls to reschedule. The test ends by expecting none.
        var rearmed = 0
        val todos = TodoRepositoryImpl(db.todoDao())
        val run = ExtractSessionTodosUseCase(
            settingsRepository, transcriptions, todos, extract,
            object : ReminderScheduler { override suspend fun reschedule() { rearmed++ } },
            NotesLanguageResolver(settingsRepository, transcriptions),
        )
        val id = transcriptions.createSession("", zoneId = "Europe/Berlin").getOrThrow().id
        transcriptions.saveSegment(TranscriptionSegment("l1", id, "I need to call the plumber.", t0, true)).getOrThrow()
        // An existing to-do in the session, used as the one a replacing run would take away.
        todos.upsert(Todo("old", id, "Call the plumber", createdAt = t0, updatedAt = t0))
        // Collects each set of ids that a run reports, through its trailing callback, as taken
        // away.
        val takenAway = mutableListOf<Set<String>>()

        // With the LLM disabled in settings, the run is skipped.
        assertEquals(ExtractSessionTodosUseCase.Outcome.Skipped, run(id))
        settings = AppSettings(llmEnabled = true)
        // An unknown session id is skipped as well, and neither skip reaches the model.
        assertEquals(ExtractSessionTodosUseCase.Outcome.Skipped, run("missing"))
        assertTrue(model.asked.isEmpty())

        // A replacing run that got no answer keeps what it would replace.
        model.loads = false
        // The reload failure turns the run into Failed, and the callback is never invoked.
        assertEquals(ExtractSessionTodosUseCase.Outcome.Failed, run(id, replacing = setOf("old")) { takenAway += it })
        assertTrue(takenAway.isEmpty())

        model.loads = true
        // With the model loading again, the default empty answer gives Found(0). Only now is the
        // replaced set handed to the callback, exactly once.
        assertEquals(ExtractSessionTodosUseCase.Outcome.Found(0), run(id, replacing = setOf("old")) { takenAway += it })
        assertEquals(listOf(setOf("old")), takenAway)
        // The replaced to-do is not shown to the model as already noted.
        assertFalse(model.asked.single().first.contains("\"Call the plumber\""))
        // reschedule was not called in any of these runs, including the one that took "old" away.
        assertEquals(0, rearmed)
    }
}
