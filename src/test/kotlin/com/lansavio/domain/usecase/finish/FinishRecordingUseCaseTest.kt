/*
 * Wires the whole finishing pipeline by hand through the app's provider functions over an
 * in-memory Room database. It then runs FinishRecordingUseCase on recordings built from saved
 * lines. Graph builds each shared dependency once and hands the same object to every consumer, so
 * all steps see the same repositories, settings, load pacing and native heap. A test writes a
 * model file with writeGgufModel, initializes the LLM repository with it, finishes a recording,
 * and reads the notes, name and Progress callbacks back.
 */
package com.lansavio.domain.usecase.finish

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.audio.RecordingAudioStore
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.di.DatabaseModule
import com.lansavio.data.finishing.DataStoreFinishingModelRepository
import com.lansavio.data.monitor.AndroidDeviceMemory
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.speech.InstalledSpeechModels
import com.lansavio.data.speech.SpeechVocabularyStore
import com.lansavio.di.AppModule
import com.lansavio.di.DataModule
import com.lansavio.di.DebugLogModule
import com.lansavio.di.DomainModule
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.feature.stt.datasource.SpeechRecognizerFactory
import com.lansavio.feature.stt.datasource.SpeechSessionOptions
import com.lansavio.presentation.di.FinishingModule
import com.lansavio.presentation.di.LinesModule
import com.lansavio.presentation.di.NotesLogModule
import com.lansavio.presentation.di.TodoLogModule
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.service.LlmProcessingServiceControllerImpl
import com.lansavio.service.reminders.AndroidReminderAlarm
import com.lansavio.service.reminders.AndroidReminderNotifications
import com.lansavio.service.reminders.AndroidReminderScheduler
import com.lansavio.writeGgufModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FinishRecordingUseCaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    /** The graph of FinishingModule and the given component, over [db] and the stand-in engine. */
    private class Graph(context: Context, db: AppDatabase) {
        // One audio store serves the transcript repository, the speech repository and the
        // transcribe and lines steps, so every audio write and delete goes through it.
        val audio = RecordingAudioStore(context)
        val transcripts: TranscriptionRepository = DatabaseModule.provideTranscriptionRepository(
            db.transcriptionSessionDao(), db.transcriptionSegmentDao(), db.llmInsightDao(), db.searchDao(),
            db.mindMapDao(), audio, db.segmentReadingDao(),
        )
        val todos: TodoRepository = DatabaseModule.provideTodoRepository(db.todoDao())
        val resources = DataModule.provideResourceProvider(context)
        val settings = DataModule.provideSettingsRepository(context, resources)
        // The LLM data source, the LLM repository, the speech recognizer factory and the reader
        // all share this one pacing object.
        val pacing = ModelLoadPacing(context)
        val downloads = DataModule.provideModelDownloadManager(context, DataModule.provideModelConfig())
        // Every generation step below receives this same object, so the test's initialize call
        // must come before finish.
        val llm: LlmRepository = DataModule.provideLlmRepository(
            DataModule.provideLlmDataSource(AppModule.provideInferenceEngine(context), pacing), settings, context, pacing,
        )
        // One native heap is handed to both the speech data source and the reader.
        val heap = DataModule.provideNativeHeap()
        val stt = DataModule.provideSttRepository(
            DataModule.provideSttDataSource(
                context,
                SpeechRecognizerFactory(downloads, SpeechVocabularyStore(context), SpeechSessionOptions(context), pacing),
                AppModule.provideVadFactory(context), settings, heap,
            ),
            audio,
        )
        val reader = AppModule.provideReaderRepository(
            AppModule.provideReaderDataSource(context, downloads, pacing, stt, llm, heap), heap,
        )
        // Reminders share the to-do repository with the extraction and untouched-finds steps.
        val reminders = AndroidReminderScheduler(
            todos, AndroidReminderAlarm(context), AndroidReminderNotifications(context), TodoLogModule.provideTodoChangeLog(),
        )
        val answerLog = DebugLogModule.provideAnswerLog(context)
        val echo = NotesLogModule.providePromptEchoLog()
        val notesLog = NotesLogModule.provideNotesLog()
        val mindMaps = DatabaseModule.provideMindMapRepository(db.mindMapDao(), db)
        // Each call builds a new resolver, so every step that takes one gets its own instance over
        // the same settings and transcripts.
        private fun language() = FinishingModule.provideNotesLanguageResolver(settings, transcripts)

        // Arguments are positional and follow the provider's parameter order. They cover notes,
        // naming, to-dos, mind maps and theme summaries, model loading, transcription after stop,
        // lines, silent-recording discard, reading and untouched finds.
        val finish = FinishingModule.provideFinishRecordingUseCase(
            transcripts,
            FinishingModule.provideGenerateFinalInsightUseCase(llm, settings, resources, echo, notesLog, answerLog),
            FinishingModule.provideGenerateBatchInsightUseCase(
                llm, settings, resources, DataModule.provideThermalMonitor(context), echo, notesLog, answerLog,
            ),
            FinishingModule.provideAutoNameSessionUseCase(
                transcripts, FinishingModule.provideGenerateSessionTitleUseCase(llm, resources, echo, notesLog, answerLog),
                notesLog, answerLog,
            ),
            FinishingModule.provideExtractSessionTodosUseCase(
                settings, transcripts, todos,
                FinishingModule.provideExtractTodosUseCase(
                    llm, resources, DomainModule.provideTimeExpressionParser(), answerLog, TodoLogModule.provideFoundTodosLog(),
                ),
                reminders, language(),
            ),
            FinishingModule.provideMapRecordingUseCase(transcripts, mindMaps, llm, resources, language(), NotesLogModule.provideMindMapLog()),
            FinishingModule.provideRefreshThemeSummariesUseCase(mindMaps, llm, resources, language(), NotesLogModule.provideMindMapLog()),
            language(),
            FinishingModule.provideLoadFinishingModelUseCase(llm, DataStoreFinishingModelRepository(context, downloads)),
            FinishingModule.provideRecorderAwareBetterTranscript(
                FinishingModule.provideTranscribeAfterStopUseCase(
                    settings, InstalledSpeechModels(downloads), audio, transcripts, llm, AndroidDeviceMemory(context),
                    FinishingModule.provideTranscribeAgainUseCase(stt, transcripts, todos, audio, LinesModule.provideLinesLog()),
                    LlmProcessingServiceControllerImpl(context),
                ),
                ActiveRecorder(),
            ),
            LinesModule.provideTranscriptLinesStep(transcripts, todos, audio, settings, LinesModule.provideLinesLog()),
            FinishingModule.provideDiscardSilentRecordingUseCase(transcripts, audio),
            FinishingModule.provideReadingStep(transcripts, reader, llm),
            FinishingModule.provideUntouchedFinds(todos, reminders, TodoLogModule.provideTodoChangeLog(), FinishingModule.provideTakenAwayTodos()),
        )
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets its own graph over its
     * own database.
     */
    private val graph = Graph(context, db)

    @After
    fun close() = db.close()

    /**
     * The written file's path is what llm.initialize loads.
     */
    private fun model(): File = writeGgufModel(File(context.filesDir, "gemma-3-1b-it-Q8_0.gguf"))

    /**
     * Creates an unnamed session and saves each text as a final line. Each line gets the id
     * "<session>-<index>" and the time index+1, so the lines keep their given order. Returns the
     * session id.
     */
    private suspend fun recording(vararg lines: String): String {
        val id = graph.transcripts.createSession(null, zoneId = "UTC").getOrThrow().id
        lines.forEachIndexed { i, text ->
            graph.transcripts.saveSegment(TranscriptionSegment("$id-$i", id, text, i + 1L, true)).getOrThrow()
        }
        return id
    }

    @Test
    fun finishingWritesNotesAndTitleAndReportsTooLittleText() = runBlocking {
        graph.llm.initialize(model().path, null, false).getOrThrow()
        val id = recording(
            "We met Anna today to plan the budget for the new office in Berlin.",
            "I have to call the bank on Friday about the loan for the office.",
            "Then we talked about the team trip in May and who will book the hotel.",
        )
        // The Progress callbacks fill these lists, so the test can check which steps failed, which
        // recordings were too short, and how many to-do runs were reported.
        val failed = mutableListOf<FinishStep>()
        val tooLittle = mutableListOf<FinishRecordingUseCase.TooLittleText>()
        val todoRuns = mutableListOf<ExtractSessionTodosUseCase.Outcome>()
        val progress = FinishRecordingUseCase.Progress(
            onStepFailed = { step, _ -> failed += step },
            onTooLittleText = { tooLittle += it },
            onTodos = { todoRuns += it },
        )
        val request = FinishRecordingUseCase.Request(id, aiAvailable = true)
        // Finished is returned here, and also for the two-word recording below, whose shortness is
        // reported through onTooLittleText instead.
        assertEquals(FinishRecordingUseCase.Outcome.Finished, graph.finish(request, progress))

        // The stand-in engine answers from the transcript: one note, and a title made from it.
        val note = graph.transcripts.getInsightsBySession(id).first().single()
        // The session name checked next is the note's title, a colon, and the note's text without
        // its leading dash.
        assertEquals("We met Anna today to plan" to "- the budget for the new office", note.title to note.content)
        assertEquals("We met Anna today to plan: the budget for the new office", graph.transcripts.getSession(id).first()!!.name)
        // The to-do step is reached; what it stores rests on TodoTexts' rules, whose texts are not in this tree.
        assertEquals(1, todoRuns.size)
        assertTrue(failed.isEmpty() && tooLittle.isEmpty())

        // Two words: no notes, no name, and the too-little verdict names the 20 words needed.
        val short = recording("Buy milk.")
        // The same progress object is reused. tooLittle is still empty after the first run, so the
        // next check compares the whole list.
        assertEquals(FinishRecordingUseCase.Outcome.Finished, graph.finish(FinishRecordingUseCase.Request(short, aiAvailable = true), progress))
        // "Buy milk." counts as 2 words against the 20 required.
        assertEquals(listOf(FinishRecordingUseCase.TooLittleText(2, 20, keepsNotes = false, translation = false)), tooLittle)
        assertTrue(graph.transcripts.getInsightsBySession(short).first().isEmpty())
        // The session keeps the null name it was created with.
        assertEquals(null, graph.transcripts.getSession(short).first()!!.name)
    }
}
