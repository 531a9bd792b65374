package com.lansavio.feature.stt.datasource

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioRecord
import android.os.Process
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.Vad
import com.lansavio.data.audio.RecordingAudioFiles
import com.lansavio.data.audio.Wav
import com.lansavio.data.datasource.RecognitionResult
import com.lansavio.data.datasource.SttDataSource
import com.lansavio.data.monitor.LoadStop
import com.lansavio.data.monitor.ModelMemoryLines
import com.lansavio.data.monitor.NativeHeap
import com.lansavio.data.monitor.ReleasePurge
import com.lansavio.data.monitor.SystemProperty
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.VadParameters
import com.lansavio.domain.model.VadProfile
import com.lansavio.domain.repository.MicrophoneLostException
import com.lansavio.domain.repository.SettingsRepository
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Speech to text with sherpa-onnx: the live capture from the microphone, cut by the VAD and decoded
 * by the live model, and the transcription of a recorded file with a model of its own.
 */
class SherpaOnnxDataSource internal constructor(
    context: Context,
    /** Makes a recognizer: SpeechRecognizerFactory.create(model, use, language, stop = stop). */
    private val recognizers: (SpeechModelId, RecognizerUse, String?, stop: () -> LoadStop?) -> OfflineRecognizer,
    internal val vadFactory: VadFactory,
    internal val settingsRepository: SettingsRepository,
    nativeHeap: NativeHeap?,
    private val device: CaptureDevice,
) : SttDataSource {
    constructor(
        context: Context,
        recognizers: (SpeechModelId, RecognizerUse, String?, stop: () -> LoadStop?) -> OfflineRecognizer,
        vadFactory: VadFactory,
        settingsRepository: SettingsRepository,
        nativeHeap: NativeHeap?,
    ) : this(context, recognizers, vadFactory, settingsRepository, nativeHeap, AudioRecordDevice(context))

    internal val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private val memoryLines = ModelMemoryLines.forApp(context, TAG)

    /** The live speech model, one at a time, loaded through the factory's pacing. */
    internal val liveRecognizer = liveSpeechRecognizer(
        memoryLines,
        load = { model, stop -> recognizers(model, RecognizerUse.LIVE, null, stop) },
        free = OfflineRecognizerRelease,
        purge = ReleasePurge(debuggable, SystemProperty::read, { Log.w(TAG, it) }, nativeHeap),
    )

    /** Held by every decode and every load of the live model. */
    internal val decodeMutex = Mutex()

    /** The newest capture; only it moves [captureState]. */
    @Volatile internal var currentCapture: LiveCapture? = null

    private var vad: Vad? = null
    private val micInput = MicInput()
    private val states = CaptureStates(MutableStateFlow(CaptureState.IDLE))
    private val level = MutableStateFlow(0f)
    private var evidence = SpeechEvidence()

    override val captureState: StateFlow<CaptureState> = states.state
    override val audioLevel: StateFlow<Float> = level
    override val liveModelInMemory: SpeechModelId? get() = liveRecognizer.loaded

    /** The speech library, for the summaries. */
    internal val sherpaOnnxVersion = "sherpa-onnx"

    override suspend fun initialize(): Result<Unit> = runCatching {
        withContext(Dispatchers.IO) { renewVad(VadParameters.of(VadProfile.LIVE, settingsRepository.settings.first()), true) }
        Unit
    }

    /** A new VAD with [parameters]; the one before is released when [releasePrevious]. */
    @Synchronized
    internal fun renewVad(parameters: VadParameters, releasePrevious: Boolean): Vad {
        val previous = vad
        return vadFactory.create(parameters).also {
            vad = it
            if (releasePrevious) previous?.let(VadRelease)
        }
    }

    /** Decoding runs ahead of the app's background work. */
    internal fun hintPerformance() = Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)

    override fun startRecording(audio: RecordingAudioFiles?, language: CaptureLanguage): Flow<RecognitionResult> = channelFlow {
        val (settings, switches) = captureSettings(this@SherpaOnnxDataSource)
        lateinit var capture: LiveCapture
        evidence = SpeechEvidence()
        capture = LiveCapture(
            device = device,
            micInput = micInput,
            progress = states.Progress { currentCapture === capture },
            evidence = evidence,
            audioLevel = level,
            library = { sherpaOnnxVersion },
        )
        currentCapture = capture
        states.state.value = CaptureState.OPENING
        val vadParameters = VadParameters.of(VadProfile.LIVE, settings)
        try {
            capture.run(
                micSource = settings.micSource,
                vad = vadParameters,
                speech = SherpaOnnxLiveSpeech(this@SherpaOnnxDataSource, language, capture, settings.keepAudio, vadParameters, true, evidence),
                audio = audio?.takeIf { settings.keepAudio },
                metrics = AudioMetrics(),
                onStoppedWhileOpening = { Log.i(TAG, "Stopped before the microphone opened") },
                switches = switches ?: MicSwitches.DEFAULT,
            ) { send(it) }
        } finally {
            if (currentCapture === capture) states.state.value = CaptureState.IDLE
        }
    }.flowOn(Dispatchers.IO)

    override fun mayHaveHeardSpeech(): Boolean = evidence.mayHaveHeardSpeech

    override suspend fun stopRecording() {
        currentCapture?.stop()
    }

    override suspend fun releaseModel() = decodeMutex.withLock { liveRecognizer.release() }

    override suspend fun transcribeFile(
        wav: File,
        model: SpeechModelId,
        language: String,
        onProgress: (Float) -> Unit,
    ): List<RecognitionResult> {
        val dataBytes = Wav.dataBytes(wav) ?: throw IllegalArgumentException("Not a WAV file: $wav")
        val recognizer = withContext(Dispatchers.IO) {
            recognizers(model, RecognizerUse.FILE, language.takeIf { model.languagePerStream }) { null }
        }
        try {
            return transcribeWithRecognizer(dataBytes, model, wav, onProgress, language, recognizer)
        } finally {
            recognizer.release()
        }
    }

    /** Decodes [samples] with the live model [model], timed in [speed] when given. */
    internal suspend fun decodeShared(samples: FloatArray, speed: DecodeSpeed?, model: SpeechModelId, evidence: SpeechEvidence?): String =
        decodeMutex.withLock {
            val recognizer = liveRecognizer.get(model)
            (if (speed == null) decodeWith(recognizer, samples, "") else decodeTimed(speed, this, recognizer, "", samples))
                .also { evidence?.givingOut(it) }
        }

    /** One segment of a file, decoded by the file's own recognizer. */
    internal suspend fun recognizeSegment(samples: FloatArray, speed: DecodeSpeed, recognizer: OfflineRecognizer, streamLanguage: String): String =
        decodeTimed(speed, this, recognizer, streamLanguage, samples)

    /** Decodes one utterance; the language was given to the recognizer's config. */
    internal fun decodeWith(recognizer: OfflineRecognizer, samples: FloatArray, streamLanguage: String): String {
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, SpeechRecognition.SAMPLE_RATE_HZ)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    /** Streams the 16-bit PCM of [wav] into [samples] in blocks, reporting the share read. */
    internal suspend fun readSamples(wav: File, dataBytes: Long, samples: Channel<FloatArray>, onProgress: (Float) -> Unit) {
        try {
            RandomAccessFile(wav, "r").use { file ->
                file.seek(Wav.header(0).size.toLong())
                val block = ByteArray(BLOCK_SAMPLES * 2)
                var read = 0L
                while (read < dataBytes) {
                    val n = file.read(block, 0, minOf(block.size.toLong(), dataBytes - read).toInt())
                    if (n <= 0) break
                    read += n
                    samples.send(FloatArray(n / 2) {
                        ((block[2 * it].toInt() and 0xff) or (block[2 * it + 1].toInt() shl 8)).toShort() / 32768.0f
                    })
                    onProgress(read.toFloat() / dataBytes)
                }
            }
        } finally {
            samples.close()
        }
    }

    internal suspend fun streamWavSamples(wav: File, dataBytes: Long, samples: Channel<FloatArray>, onProgress: (Float) -> Unit) =
        readSamples(wav, dataBytes, samples, onProgress)

    /** The received samples of one recording that recognition still needs, indexed from the oldest kept. */
    class SampleBuffer {
        private var data = FloatArray(0)

        val size: Int get() = data.size

        fun append(chunk: FloatArray) {
            data += chunk
        }

        fun getRange(from: Int, to: Int): FloatArray = data.copyOfRange(from, to)

        /** Drops what lies more than [keep] samples before [offset]; returns [offset] in the trimmed buffer. */
        fun trimBefore(offset: Int, keep: Int): Int {
            val drop = (offset - keep).coerceAtLeast(0)
            if (drop > 0) data = data.copyOfRange(drop, data.size)
            return offset - drop
        }

        /** Keeps only the last [keep] samples. */
        fun keepTail(keep: Int) {
            if (data.size > keep) data = data.copyOfRange(data.size - keep, data.size)
        }
    }

    /** Failed microphone reads in a row: when to report them, and when they mean the microphone is lost. */
    class ReadFailures {
        private var failed = 0
        private var since = 0L

        /** How long the reads have failed. */
        var failingForMs = 0L
            private set

        fun onSuccess() {
            failed = 0
            failingForMs = 0L
        }

        /** Counts a failure at [nowMs]; returns the count when it is due to be reported (1, 2, 4, 8…), else 0. */
        fun onFailure(nowMs: Long): Int {
            if (failed == 0) since = nowMs
            failed++
            failingForMs = nowMs - since
            return if (failed and (failed - 1) == 0) failed else 0
        }

        /** The loss when the microphone is gone or has given nothing for too long, else null. */
        fun lostMicrophone(read: Int): MicrophoneLostException? = when {
            read == AudioRecord.ERROR_DEAD_OBJECT -> MicrophoneLostException("The microphone is gone (dead object)")
            failingForMs >= LOST_AFTER_MS -> MicrophoneLostException("No audio from the microphone for $failingForMs ms")
            else -> null
        }
    }

    private companion object {
        const val TAG = "SherpaOnnxDataSource"
        const val BLOCK_SAMPLES = 1600
        const val LOST_AFTER_MS = 5000L
    }
}
