/*
 * Exercises EnsureReadingsUseCase end to end with the wiring built by DatabaseModule, DataModule,
 * AppModule and FinishingModule, over an in-memory Room database. The reader's readings log events
 * are collected into a list. ToyReaderFiles.install serves the reader files from a local HTTP
 * server and downloads them. Each test builds a recording and asks for its lines to be read. The
 * first test follows a run to the stored readings and its single log event. The second shows that
 * without a verified reader download the outcome is Missing and nothing is stored.
 */
package com.lansavio.feature.reader

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.audio.RecordingAudioStore
import com.lansavio.data.config.ModelSource
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.di.DatabaseModule
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.speech.SpeechVocabularyStore
import com.lansavio.di.AppModule
import com.lansavio.di.DataModule
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.finish.ReadingsLog
import com.lansavio.feature.stt.datasource.SpeechRecognizerFactory
import com.lansavio.feature.stt.datasource.SpeechSessionOptions
import com.lansavio.presentation.di.FinishingModule
import com.lansavio.writeGgufModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Readings of Malayalam lines, through the reader's classes as AppModule and FinishingModule build them. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ReadingsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val audio = RecordingAudioStore(context)
    private val transcripts = DatabaseModule.provideTranscriptionRepository(
        db.transcriptionSessionDao(), db.transcriptionSegmentDao(), db.llmInsightDao(), db.searchDao(),
        db.mindMapDao(), audio, db.segmentReadingDao(),
    )
    private val settings = DataModule.provideSettingsRepository(context, DataModule.provideResourceProvider(context))
    /**
     * One pacing instance is shared by the LLM, speech and reader data sources.
     */
    private val pacing = ModelLoadPacing(context)
    private val downloads = DataModule.provideModelDownloadManager(context, DataModule.provideModelConfig())
    private val llm = DataModule.provideLlmRepository(
        DataModule.provideLlmDataSource(AppModule.provideInferenceEngine(context), pacing), settings, context, pacing,
    )
    /**
     * One native heap is shared by the speech data source, the reader data source and the reader
     * repository.
     */
    private val heap = DataModule.provideNativeHeap()
    private val stt = DataModule.provideSttRepository(
        DataModule.provideSttDataSource(
            context,
            SpeechRecognizerFactory(downloads, SpeechVocabularyStore(context), SpeechSessionOptions(context), pacing),
            AppModule.provideVadFactory(context), settings, heap,
        ),
        audio,
    )
    /**
     * The reader data source is given the speech and LLM repositories. The first test checks that
     * an AI model held in memory is gone once reading has run.
     */
    private val reader = AppModule.provideReaderRepository(
        AppModule.provideReaderDataSource(context, downloads, pacing, stt, llm, heap), heap,
    )
    /**
     * Every event that the readings log reports, in order. The tests count them to see whether a
     * run read anything.
     */
    private val events = mutableListOf<ReadingsLog.Event>()
    private val ensure = FinishingModule.provideEnsureReadingsUseCase(
        FinishingModule.provideReadingStep(transcripts, reader, llm), { events += it },
    )
    /**
     * Set only by tests that serve the reader files, and stopped after each test.
     */
    private var server: HttpServer? = null

    @After
    fun close() {
        server?.stop(0)
        // Clearing the model source keeps the next test from finding this test's served reader.
        ModelSource.clear(context)
        db.close()
    }

    /**
     * Creates a UTC session and saves each line as a finished segment with id "<session>-<index>"
     * and time index + 1. The first line gets time 1, and time order follows the argument order.
     */
    private suspend fun recording(vararg lines: String): String {
        val id = transcripts.createSession(null, zoneId = "UTC").getOrThrow().id
        lines.forEachIndexed { i, text ->
            transcripts.saveSegment(TranscriptionSegment("$id-$i", id, text, i + 1L, true)).getOrThrow()
        }
        return id
    }

    /**
     * Maps each stored reading from its segment id to its text.
     */
    private suspend fun readings(id: String) = transcripts.readingsOf(id).associate { it.segmentId to it.text }

    @Test
    fun malayalamLinesGetTheirReadingsStoredOnce() = runBlocking {
        server = ToyReaderFiles.install(context)
        // An AI model in memory is let go before the reader loads.
        val model = writeGgufModel(File(context.filesDir, "gemma-3-1b-it-Q8_0.gguf"))
        llm.initialize(model.path, null, false).getOrThrow()
        val id = recording("നന്ദി സുഹൃത്തേ", "Fine, see you.", "വീട്")

        assertEquals(EnsureReadingsUseCase.Outcome.Ready, ensure(id, EnsureReadingsUseCase.Work.MAP))

        assertFalse(llm.isModelInMemory())
        // Only the Malayalam lines are read; each reading is stored under its line, by the reader's model. A
        // one-word line is a fragment: it is stored empty without going through the reader.
        assertEquals(mapOf("$id-0" to "thanks friend", "$id-2" to ""), readings(id))
        assertTrue(transcripts.readingsOf(id).all { it.model == ReaderModelId.INT8.id })
        // single() shows that this run logged exactly one event, and that it was a Read.
        val read = events.single() as ReadingsLog.Event.Read
        // 2 lines, 1 kept and 1 fragment: the two Malayalam lines, the one reading from the
        // reader, and the one-word line stored empty.
        assertEquals(Triple(2, 1, 1), Triple(read.counts.lines, read.counts.kept, read.counts.fragments))

        // Read lines are not read again.
        assertEquals(EnsureReadingsUseCase.Outcome.Ready, ensure(id, EnsureReadingsUseCase.Work.REWRITE))
        // The REWRITE request logged no new event, because both lines already had readings.
        assertEquals(1, events.size)
    }

    @Test
    fun withoutAVerifiedReaderTheReadingsAreMissing() = runBlocking {
        val id = recording("നന്ദി സുഹൃത്തേ")
        // Both cases below must give this same outcome.
        val missing = EnsureReadingsUseCase.Outcome.Missing(EnsureReadingsUseCase.Why.NO_READER)
        // Not downloaded.
        assertEquals(missing, ensure(id, EnsureReadingsUseCase.Work.MAP))

        // Downloaded, then a file changed after its check: the reader is no longer taken as on the phone.
        server = ToyReaderFiles.install(context)
        // The target vocabulary inside the downloaded reader directory.
        val vocabulary = File(ModelDownloadManager(context).readerModelDir(ReaderModelId.INT8), "dict.TGT.json")
        vocabulary.writeText(vocabulary.readText().replace("thanks", "thinks"))
        // Changing the content and moving the modification time five seconds later makes the file
        // differ from what was checked at download.
        vocabulary.setLastModified(vocabulary.lastModified() + 5_000)
        assertEquals(missing, ensure(id, EnsureReadingsUseCase.Work.MAP))
        assertTrue(readings(id).isEmpty())
    }
}
