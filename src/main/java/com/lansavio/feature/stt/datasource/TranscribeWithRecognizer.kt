/*
 * Transcribes a WAV file with a recognizer supplied by the caller, using a voice detector built
 * for file input. A reader coroutine on Dispatchers.IO streams the file's samples into a bounded
 * channel. SpeechRecognition consumes that channel on Dispatchers.Default, splitting speech
 * through the level-metering detector and recognizing each segment, and each result is appended as
 * it is reported. A timing line is logged on success, and a summary with level, speed and outcome
 * is logged on every exit.
 */
package com.lansavio.feature.stt.datasource

import android.os.SystemClock
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.lansavio.data.audio.Wav
import com.lansavio.data.datasource.RecognitionResult
import com.lansavio.data.monitor.withLoaded
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.VadParameters
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The VAD comes from vadFactory with VadParameters.FILE and is given to it.release() through
 * withLoaded; ownRecognizer belongs to the caller and is never released here.
 */
internal suspend fun SherpaOnnxDataSource.transcribeWithRecognizer(
    dataBytes: Long,
    model: SpeechModelId,
    wav: File,
    onProgress: (progress: Float) -> Unit,
    streamLanguage: String,
    ownRecognizer: OfflineRecognizer,
): List<RecognitionResult> = withLoaded(
    Dispatchers.IO,
    { vadFactory.create(VadParameters.FILE) },
    { it.release() },
) { ownVad ->
    val speed = DecodeSpeed()
    // speed and level are declared outside try so the finally block can still report them.
    val level = SpeechLevel()
    // Stays null on success, so RunEnd.of receives null for a normal end.
    var error: Throwable? = null
    try {
        val started = SystemClock.elapsedRealtime()
        val results = mutableListOf<RecognitionResult>()
        // Recognition is CPU-bound, so it runs on Dispatchers.Default; the WAV
        // is read on Dispatchers.IO and fed to it through a channel.
        withContext(Dispatchers.Default) {
            hintPerformance()
            // coroutineScope returns only once the reader coroutine has finished, and a failure in
            // either side cancels the other.
            coroutineScope {
                // Buffers up to 16 sample arrays between the reader and recognition.
                val samples = Channel<FloatArray>(16)
                launch(Dispatchers.IO) { streamWavSamples(wav, dataBytes, samples, onProgress) }
                SpeechRecognition(
                    LevelMeteringDetector(SherpaVoiceDetector(ownVad), level),
                    { segment -> recognizeSegment(segment, speed, ownRecognizer, streamLanguage) },
                    false,
                    true,
                ).run(samples) { result -> results.add(result) }
            }
        }
        Log.i(
            "SherpaOnnxDataSource",
            "Transcribed ${Wav.durationMs(dataBytes)} ms of audio again with ${model.id} in " +
                "${SystemClock.elapsedRealtime() - started} ms: ${results.size} utterances",
        )
        // The list becomes the value of the withLoaded block and so the function's result.
        results
    } catch (e: Throwable) {
        // Keeps the cause for the summary, then rethrows so the caller still sees the failure.
        error = e
        throw e
    } finally {
        // Cancellation or failure must not drop the speed already measured.
        Log.i(
            "SherpaOnnxDataSource",
            speechSummary(
                model = model.id,
                vad = VadParameters.FILE,
                input = "file",
                report = InputReport.NONE,
                setup = CaptureSetup.NONE,
                level = level,
                speed = speed,
                library = sherpaOnnxVersion,
                end = RunEnd.of(error),
            ),
        )
    }
}
