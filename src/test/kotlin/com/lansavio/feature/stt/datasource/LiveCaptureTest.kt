/*
 * Runs SherpaOnnxDataSource against a scripted microphone. Robolectric's ShadowAudioRecord is fed
 * a fixed 16 kHz script of silence and two tones, then endless silence at a slowed pace. The first
 * capture collects two complete lines and checks their words and word counts. The second capture
 * is stopped while running and must end with the state back at IDLE and the WAV holding at least
 * the whole script's size of audio. The played counter is shared by both captures, so the second
 * continues from wherever the first stopped reading.
 */
package com.lansavio.feature.stt.datasource

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.lansavio.data.audio.RecordingAudioFiles
import com.lansavio.data.audio.Wav
import com.lansavio.data.datasource.RecognitionResult
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.ui.SimulateStreamingAsr
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LiveCaptureTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** 1 s silence, 1.5 s of a loud 440 Hz tone, 1.5 s silence, 1 s of a loud 3 kHz tone, then silence. */
    private val script = ShortArray(16000) + tone(440.0, 24000) + ShortArray(24000) + tone(3000.0, 16000) + ShortArray(24000)
    /**
     * Position in the script across all reads. getAndAdd gives each read its own start, even if
     * reads overlap.
     */
    private val played = AtomicInteger()

    /**
     * A sine at 80% of full scale sampled at 16 kHz. Sample i is 0.8 × 32767 × sin(2π·hz·i/16000),
     * so 440 Hz repeats about every 36 samples.
     */
    private fun tone(hz: Double, n: Int) = ShortArray(n) { (0.8 * 32767 * sin(2 * PI * hz * it / 16000)).toInt().toShort() }

    private val settings = object : SettingsRepository {
        // Each call returns a fresh state flow of default settings.
        override fun getSettings() = MutableStateFlow(AppSettings())
        override suspend fun updateSettings(settings: AppSettings) {}
        override suspend fun setHomeCategoryId(id: String) {}
        override suspend fun setMemoryConstrainedDetected(detected: Boolean) {}
        override suspend fun lowerConservativeThreadsCharThreshold(chars: Int) {}
        override suspend fun clearLlmModelPath() {}
    }

    @After
    fun clear() = ShadowAudioRecord.clearSource()

    @Test
    fun speechStretchesBecomeLinesAndTheAudioIsWrittenUntilStop() = runBlocking {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The phone's pace after the script: 100 ms of silence per read.
                val at = played.getAndAdd(sizeInShorts)
                if (at >= script.size) Thread.sleep(100)
                // getOrElse fills positions past the end with 0, so reads after the script still
                // return the full requested size, all silence.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = script.getOrElse(at + i) { 0 }
                return sizeInShorts
            }
        })
        // The recognizer is built from a default config, and the VAD comes from
        // SimulateStreamingAsr. Audio comes from AudioRecordDevice, which the shadow source feeds.
        val source = SherpaOnnxDataSource(
            context,
            { _, _, _, _ -> OfflineRecognizer(null, OfflineRecognizerConfig()) },
            { SimulateStreamingAsr.createVad(null, it) },
            settings,
            null,
            AudioRecordDevice(context),
        )
        val dir = File(context.filesDir, "rec").apply { mkdirs() }
        val audio = RecordingAudioFiles(File(dir, "a.wav"), File(dir, "a.idx"))

        val lines = async {
            // Only complete results are kept, and the flow is cut off after the second one.
            source.startRecording(audio, CaptureLanguage.ENGLISH_OR_GERMAN).filter { it.isComplete }.take(2).toList()
        }
        // The timeout keeps the test from hanging if the capture never yields two lines.
        val heard = withTimeout(20_000) { lines.await() }.map(RecognitionResult::text)
        // The first line repeats only "ma" and the second only "la".
        assertEquals(listOf("ma", "la"), heard.map { it.split(" ").distinct().single() })
        // Seven words for the first line and four for the second.
        assertEquals(listOf(7, 4), heard.map { it.split(" ").size })
        assertTrue(source.mayHaveHeardSpeech())

        // A stop ends a capture that is still running: the flow completes and the file holds all audio read.
        val running = async { source.startRecording(audio, CaptureLanguage.ENGLISH_OR_GERMAN).toList() }
        // Polls every 20 ms until the capture reports TRANSCRIBING, so stopRecording reaches a
        // capture that is already running.
        withTimeout(10_000) { while (source.captureState.value != CaptureState.TRANSCRIBING) kotlinx.coroutines.delay(20) }
        source.stopRecording()
        withTimeout(10_000) { running.await() }
        assertEquals(CaptureState.IDLE, source.captureState.value)
        // At 2 bytes per 16-bit sample, the data chunk must hold at least 104000 × 2 = 208000
        // bytes, the byte size of the whole script.
        assertTrue(Wav.dataBytes(audio.wav)!! >= script.size * 2L)
    }
}
