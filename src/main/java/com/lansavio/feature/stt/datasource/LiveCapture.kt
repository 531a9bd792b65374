package com.lansavio.feature.stt.datasource

import android.os.SystemClock
import android.util.Log
import com.lansavio.data.audio.CaptureAudioWriter
import com.lansavio.data.audio.RecordingAudioFiles
import com.lansavio.data.datasource.RecognitionResult
import com.lansavio.domain.model.MicSource
import com.lansavio.domain.model.VadParameters
import com.lansavio.domain.repository.MicrophoneLostException
import com.lansavio.domain.repository.SpeechLeftForAfterStopException
import com.lansavio.domain.repository.SpeechModelLoadException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One run of the live capture: a recording job reads the microphone (or a debug feed) into
 * [samples], while the calling coroutine loads the live speech model and recognizes what was queued.
 */
internal class LiveCapture(
    /** Opens the microphone for a source, and hands out a debug feed when one is set. */
    private val device: CaptureDevice,

    /** Tries the asked-for source and falls back to others when it doesn't open. */
    private val micInput: MicInput,

    /** The recording's progress: heard, ready, reloading. */
    private val progress: CaptureStates.Progress,

    /** What the recording has captured and what of it was dropped. */
    internal val evidence: SpeechEvidence,

    /** The current input level, for the meter. */
    private val audioLevel: MutableStateFlow<Float>,

    /** Describes the speech library, for the capture summary. */
    private val library: () -> String,

    /** The sink of the capture summary. */
    private val logSummary: (String) -> Unit = { Log.i(TAG, it) },

    /** The wall clock, for start timestamps and read latencies. */
    private val wallClock: () -> Long = { System.currentTimeMillis() },

    /** The elapsed-time clock, for load durations and pacing the debug feed. */
    private val monotonicClock: () -> Long = { SystemClock.elapsedRealtime() },

    /** Raises the recording thread's priority and restores it afterwards. */
    private val audioPriority: AudioThreadPriority = AudioThreadPriority.UrgentAudio,

    /** The phone's fold state, logged beside the capture's device. */
    private val posture: PhonePosture = PhonePosture.Unknown,

    /** The sink of the capture's event lines. */
    private val logLine: (String) -> Unit = { Log.i(TAG, it) },
) {
    /** Set once the start line has been logged; route and fold changes are logged only after it. */
    @Volatile private var started = false

    /** Wall-clock time the capture started reading audio. */
    @Volatile var startedAtMs: Long = 0L
        private set

    /** The open microphone, closed by whoever ends the capture. */
    private val capture = Capture<Microphone> { it.close() }

    /** Recorded samples waiting for the model, one chunk per microphone read. */
    internal val samples = Channel<FloatArray>(Channel.UNLIMITED)

    // Samples queued so far, the basis of recordedMs.
    private val recordedSamples = AtomicLong()

    /** Completed with whether a microphone opened, once it is open or has refused to be. */
    private val recording = CompletableDeferred<Boolean>()

    /** A lost microphone, handed from the recording job to [run], which raises it. */
    private val captureFailure = AtomicReference<MicrophoneLostException?>(null)

    /** The writer of the recording's audio, when audio is saved. */
    internal val audioWriter = AtomicReference<CaptureAudioWriter?>(null)

    /** What the microphone reports about its processing, asked for during the first reads. */
    @Volatile internal var report: InputReport = InputReport.NONE

    /** The input this capture is running as, for the summary. */
    @Volatile internal var input: String = "none"

    /** The devices the capture was routed to, in order. */
    internal val devices = Trail()

    /** The fold states seen during the capture, in order. */
    internal val folds = Trail()

    /** The speech models used during the capture, in order. */
    internal val models = Trail()

    /** The gain applied to the samples before they are queued. */
    @Volatile internal var gain: CaptureGain = CaptureGain(MicSwitches.Gain.Off)

    val isStopped: Boolean
        get() = capture.isStopped

    /** Asks the recording to stop; the recording job closes the microphone. */
    fun stop() {
        // Only marks the stop; closing the microphone is left to the recording job.
        capture.stop()
    }

    /**
     * Captures audio until cancelled or until [stop], recognizing it with the live speech model once
     * a microphone has opened. Throws the [MicrophoneLostException] that ended the capture, if any.
     */
    suspend fun run(
        micSource: MicSource,
        vad: VadParameters,
        speech: LiveSpeech,
        audio: RecordingAudioFiles?,
        metrics: AudioMetrics?,
        onStoppedWhileOpening: () -> Unit,
        switches: MicSwitches = MicSwitches.DEFAULT,
        emit: suspend (RecognitionResult) -> Unit,
    ) {
        coroutineScope {
            // Set before the recording job starts, so the first chunk already gets this gain.
            gain = CaptureGain(switches.gain, logLine)
            models.restart(speech.model().id)
            val recordingJob = launch(Dispatchers.IO) {
                record(micSource, switches, audio, metrics, onStoppedWhileOpening)
            }
            val decodeSpeed = DecodeSpeed()
            val level = SpeechLevel()
            var failure: Throwable? = null
            try {
                // The model is loaded only once a microphone has opened
                if (recording.await()) {
                    val detector = load(speech, recordingJob)
                    val modelSwitch = LanguageSwitch(speech, recordingJob)
                    // atMs of 0 means all of the recorded audio counts as waiting for the switched
                    // model.
                    if (modelSwitch.due()) modelSwitch.switch_(0L)
                    progress.ready()
                    recognize(
                        LevelMeteringDetector(detector, level),
                        speech,
                        decodeSpeed,
                        metrics,
                        modelSwitch,
                        emit,
                    )
                }
            } catch (thrown: Throwable) {
                failure = thrown
                // Without this cancel, coroutineScope would wait on a recording job that may still
                // be reading the microphone.
                recordingJob.cancel()
                throw thrown
            } finally {
                // NonCancellable lets the join and the summary run even when run itself is being
                // cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    cleanUp(vad, level, decodeSpeed, failure, recordingJob)
                }
            }
            // Reached only when recognition ended without throwing. A lost microphone ends the
            // recording, which closes samples and lets recognition finish, so the loss is raised
            // here.
            captureFailure.get()?.let { throw it }
        }
    }

    /**
     * Loads the live speech model. A stop during the load leaves the recorded audio for after Stop;
     * any other failure stops the capture and is raised as a [SpeechModelLoadException].
     */
    private suspend fun load(speech: LiveSpeech, recordingJob: Job): VoiceDetector {
        val loadStarted = monotonicClock()
        val detector = try {
            withContext(Dispatchers.IO) { speech.load() }
        } catch (cancelled: CancellationException) {
            // Rethrown first so that a cancellation is never reported as a failed model load.
            throw cancelled
        } catch (lost: StoppedBeforeModelException) {
            // The recording job is joined before recordedSamples is read, so the count and the log
            // show the final amount.
            withContext(NonCancellable) { recordingJob.join() }
            // Nothing is marked dropped when no audio was ever queued.
            if (recordedSamples.get() > 0L) evidence.audioDropped()
            logLine(
                "Stop came ${monotonicClock() - loadStarted} ms into the load of " +
                    "${lost.model.id}: nothing loaded, ${recordedMs()} ms of audio " +
                    "kept untranscribed for after Stop",
            )
            throw SpeechLeftForAfterStopException("Stop came before the live speech model was in")
        } catch (cause: Throwable) {
            // The job has to be stopped before the join below, or the join would wait for as long
            // as the microphone keeps reading.
            capture.stop()
            withContext(NonCancellable) { recordingJob.join() }
            if (recordedSamples.get() > 0L) evidence.audioDropped()
            Log.e(
                TAG,
                "Speech model failed to load after ${monotonicClock() - loadStarted} ms " +
                    "(${cause.javaClass.simpleName}); ${recordedMs()} ms of audio recorded " +
                    "and not transcribed",
            )
            throw SpeechModelLoadException("The live speech model failed to load", cause)
        }
        // Taken again after the load, so the trail starts with whatever speech.model() reports
        // once the detector exists.
        models.restart(speech.model().id)
        Log.i(
            TAG,
            "Speech model ready after ${monotonicClock() - loadStarted} ms, with ${recordedMs()} ms of audio waiting " +
                "(${speech.model().id})",
        )
        return detector
    }

    /** Waits for the recording job to end, then logs the capture summary. */
    private suspend fun cleanUp(
        vad: VadParameters,
        level: SpeechLevel,
        decodeSpeed: DecodeSpeed,
        failure: Throwable?,
        recordingJob: Job,
    ) {
        // Joined first so the summary reports final counts and trails.
        recordingJob.join()
        // The lines are marked by now, so the audio file can be finished.
        audioWriter.get()?.let { writer ->
            writer.close()
            withTimeoutOrNull(AUDIO_FINISH_WAIT_MS) { writer.join() }
        }
        logSummary(
            "Capture end: ${recordedMs()} ms recorded, input=$input, devices=$devices, folds=$folds, " +
                "models=$models, report=$report, library=${library()}, vad=$vad, level=$level, " +
                "speed=$decodeSpeed, error=${failure?.javaClass?.simpleName ?: "none"}",
        )
    }

    /** Recognizes the queued samples with the live speech model, emitting each result. */
    private suspend fun recognize(
        detector: VoiceDetector,
        speech: LiveSpeech,
        decodeSpeed: DecodeSpeed,
        metrics: AudioMetrics?,
        modelSwitch: ModelSwitch,
        emit: suspend (RecognitionResult) -> Unit,
    ) {
        // Recognition is CPU work, kept off the IO threads that the recording uses.
        withContext(Dispatchers.Default) {
            RecognizeSamples(speech, metrics, detector, this@LiveCapture, modelSwitch, decodeSpeed, emit)(this)
        }
    }

    /**
     * The recording job: opens the microphone (or replays the debug feed) and streams its audio to
     * [samples] and, when audio is saved, to the recording's file. [recording] is completed on every
     * way out, so [run] never waits for a microphone that did not open.
     */
    private suspend fun record(
        micSource: MicSource,
        switches: MicSwitches,
        audio: RecordingAudioFiles?,
        metrics: AudioMetrics?,
        onStoppedWhileOpening: () -> Unit,
    ) {
        var raised: Int? = null
        // Closed in the finally block, so fold changes stop being logged once the recording ends.
        val posturing = posture.watchFold { foldChanged(it) }
        try {
            val thread = Thread.currentThread()
            metrics?.recordingThreadId = thread.id
            metrics?.recordingThreadName = thread.name
            Log.i(TAG, "Recording thread: ${thread.name} (${thread.id})")

            val feed = device.takeFeed()
            if (feed != null) {
                input = "feed"
                startedAtMs = wallClock()
                logStart("feed", 1, "none", switches)
                progress.heard()
                val writer = startAudio(audio)
                recording.complete(true)
                feedFromFile(feed, writer, metrics)
                return
            }

            // Raised only for the microphone; the feed path leaves the priority alone. When null,
            // the finally block skips the restore.
            raised = audioPriority.raise()

            val refusals = mutableListOf<String>()
            val caught = micInput.open(micSource) { source ->
                device.open(source, refusals, switches.device)
            }
            // The failure is stored rather than thrown. The finally block then completes recording
            // with false, run skips the model, and run raises the failure once cleanup is done.
            if (caught == null) {
                val failure = MicrophoneLostException("No microphone input opened: ${refusals.joinToString("; ")}")
                Log.e(TAG, failure.message.toString())
                captureFailure.set(failure)
                return
            }
            if (caught.reportFallback) Log.w(
                TAG,
                "Recording from ${caught.source}, as $micSource doesn't open (${refusals.joinToString("; ")}); " +
                    "not said again until the app restarts",
            )
            val microphone = caught.input

            // A stop that came while the microphone opened: it is closed without reading anything
            if (!capture.attach(microphone)) {
                Log.i(TAG, "Recording stopped while the microphone opened")
                onStoppedWhileOpening()
                return
            }
            startedAtMs = wallClock()
            Log.i(TAG, "Microphone input: ${caught.source}")
            input = if (caught.fellBack) "${caught.source}(fallback)" else caught.source.name
            report = InputReport.UNKNOWN
            microphone.watchRoute { routed -> routeChanged(routed) }
            logStart(caught.source.name, microphone.channelCount(), microphone.routedDevice(), switches)

            val writer = startAudio(audio)
            recording.complete(true)
            listen(microphone, caught.source, writer, metrics)
        } finally {
            posturing.close()
            raised?.let(audioPriority::restore)
            capture.end()
            audioLevel.value = 0f
            // Closing lets the recognizer drain the chunks already queued and then end. Nothing is
            // sent after this, because queue is only called inside record.
            samples.close()
            // complete only takes the first value, so after a successful start this leaves true in
            // place. On every earlier way out (no microphone, a stop while opening, a throw) it
            // gives false, and run skips the model instead of waiting forever.
            recording.complete(false)
        }
    }

    /** Logs the start line: source, channels, device, fold and switches. */
    private fun logStart(source: String, channels: Int, routed: String?, switches: MicSwitches) {
        // With no device yet, the trail is left empty. The first route change then logs "was
        // pending".
        if (routed != null) devices.restart(routed)
        val attitude = posture.fold()
        folds.restart(attitude)
        // Set after the trails restart, so changes seen before this point only update the trails
        // and are not logged.
        started = true
        logLine("Capture start: source=$source channels=$channels device=${routed ?: "pending"} fold=$attitude ${switches.describe()}")
    }

    /** Logs a route change after the start; repeats of the current device are ignored. */
    private fun routeChanged(routed: String?) {
        val now = routed ?: "none"
        // A null result is a repeat of the current device and is ignored.
        val was = devices.add(now) ?: return
        if (started) logLine("Capture route: device=$now (was ${was.ifEmpty { "pending" }})")
    }

    /** Logs a fold change after the start; repeats of the current fold are ignored. */
    private fun foldChanged(attitude: String) {
        val was = folds.add(attitude) ?: return
        if (started) logLine("Capture fold: $attitude (was ${was.ifEmpty { "unknown" }})")
    }

    /** Starts the recording's audio file, when audio is saved. */
    private fun startAudio(audio: RecordingAudioFiles?): CaptureAudioWriter? =
        audio?.let { CaptureAudioWriter(it, wallClock()).also { writer -> audioWriter.set(writer) } }

    /** Reads the microphone into the queue and the recording until the recording ends. */
    private suspend fun listen(
        microphone: Microphone,
        source: MicSource,
        writer: CaptureAudioWriter?,
        metrics: AudioMetrics?,
    ) {
        // The buffer is reused for every read. The queued FloatArray is built fresh each time, so
        // queued chunks never share this buffer.
        val chunk = ShortArray(CHUNK_SAMPLES)
        val failures = SherpaOnnxDataSource.ReadFailures()
        var reports = 0
        while (!capture.isStopped && currentCoroutineContext().isActive) {
            val measuredAt = wallClock()
            val read = microphone.read(chunk)
            val latency = wallClock() - measuredAt

            if (read > 0) {
                failures.onSuccess()
                progress.heard()
                metrics?.recordAudioRead(read, latency, true)
                // Asks at most REPORT_ASKS times, and stops asking once the report is complete.
                if (!report.isComplete && reports < REPORT_ASKS && !capture.isStopped) {
                    reports++
                    report = report.updatedBy(askReport(microphone))
                }
                // This maps 16-bit PCM to [-1, 1): -32768 becomes -1.0, and 32767 becomes about
                // 0.99997.
                val amplitudes = FloatArray(read) { chunk[it] / 32768.0f }
                audioLevel.value = meterLevel(levelDbfs(amplitudes), source)

                // Chunks with NaN or infinite samples are kept out of the queue and the recording
                if (amplitudes.all { it.isFinite() }) {
                    queue(gain.apply(amplitudes))
                    // Only the read samples are written. A short read of 800 leaves the rest of
                    // the buffer out.
                    writer?.write(chunk, read)
                } else {
                    Log.w(TAG, "Invalid samples detected in audio read")
                }
            } else {
                metrics?.recordAudioRead(0, latency, false)
                // A stop that unblocks the read is not counted as a failure, and it is not slept
                // on.
                if (capture.isStopped) break
                audioLevel.value = 0f

                // The failure is counted before asking whether it means a lost microphone.
                val toReport = failures.onFailure(monotonicClock())
                val lost = failures.lostMicrophone(read)
                if (lost != null) {
                    Log.e(TAG, "${lost.message}, ending the capture")
                    captureFailure.set(lost)
                    break
                }
                if (toReport > 0) {
                    Log.w(TAG, "Audio read failed: ret=$read ($toReport failed reads, no audio for ${failures.failingForMs} ms)")
                }
                Thread.sleep(100) // a failing read can return at once; do not spin on it
            }

            // Logs on every 50th read.
            if (metrics != null && metrics.totalAudioReads % LOG_INTERVAL_READS == 0) {
                val elapsed = (wallClock() - startedAtMs) / 1000.0
                // At 16 kHz, 800000 samples are 50.0 s of audio.
                val audioSec = metrics.totalSamplesRead / 16000.0
                Log.d(
                    TAG,
                    "Recording stats: ${metrics.totalAudioReads} reads, ${audioSec}s audio, " +
                        "avgLatency=${"%.1f".format(metrics.avgReadLatencyMs)}ms, elapsed=${elapsed}s",
                )
            }
        }
        Log.i(TAG, "Recording job completed")
    }

    /**
     * Replays the [feed] through the same pipeline the microphone drives, at the pace the microphone
     * would deliver it: [CHUNK_SAMPLES] every 100 ms.
     */
    private suspend fun feedFromFile(feed: ShortArray, writer: CaptureAudioWriter?, metrics: AudioMetrics?) {
        val chunk = ShortArray(CHUNK_SAMPLES)
        var cursor = 0
        var next = monotonicClock()
        while (!capture.isStopped) {
            for (i in chunk.indices) {
                val sample = cursor + i
                // Past the end of the feed, the chunks are padded with zeros, so silence keeps
                // flowing until stop.
                chunk[i] = if (sample in feed.indices) feed[sample] else 0
            }
            val rawAmplitudes = FloatArray(chunk.size) { chunk[it] / 32768.0f }
            cursor += chunk.size
            audioLevel.value = meterLevel(levelDbfs(rawAmplitudes), MicSource.MIC)
            metrics?.recordAudioRead(chunk.size, 0L, true)
            queue(gain.apply(rawAmplitudes))
            // Feed chunks are always full, so the whole buffer is written.
            writer?.write(chunk)
            // The deadline moves on from the schedule rather than from now, so one late chunk
            // doesn't delay the rest. When the feed falls behind, it runs with no wait until it
            // catches up.
            next += 100L
            val wait = next - monotonicClock()
            if (wait > 0L) delay(wait)
        }
        Log.i(TAG, "Recording job completed (debug feed)")
    }

    /** Asks the microphone for its report; a failing ask counts as unknown. */
    private fun askReport(microphone: Microphone): InputReport =
        try {
            microphone.report()
        } catch (e: Exception) {
            InputReport.UNKNOWN
        }

    // Queues one chunk and counts it toward the recorded audio. The channel is unlimited, so send
    // never waits on the recognizer.
    private suspend fun queue(chunk: FloatArray) {
        evidence.audioRecorded(chunk.size)
        samples.send(chunk)
        recordedSamples.addAndGet(chunk.size.toLong())
    }

    /** The recorded audio's length, at 16 kHz. */
    private fun recordedMs() = recordedSamples.get() * 1000 / 16000

    /**
     * A change of the speech model to the recording's language. A failed switch stops the capture
     * and is raised as a [SpeechModelLoadException].
     */
    internal inner class LanguageSwitch(
        internal val speech: LiveSpeech,
        internal val recordingJob: Job,
    ) : ModelSwitch {
        override fun due() = !capture.isStopped && speech.switchDue() != null

        override suspend fun switch_(atMs: Long) {
            val model = speech.switchDue() ?: return
            val from = speech.model()
            val began = monotonicClock()
            progress.reloading()
            val loaded = try {
                withContext(Dispatchers.IO) { speech.switchTo(model) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                capture.stop()
                withContext(NonCancellable) { recordingJob.join() }
                // Only audio after atMs counts as lost, because what came before it was already
                // handed to the previous model.
                if (recordedMs() > atMs) evidence.audioDropped()
                Log.e(
                    TAG,
                    "No live speech model after a switch: neither ${model.id} nor ${from.id} loaded " +
                        "(${failure.javaClass.simpleName}); ${recordedMs() - atMs} ms of audio " +
                        "recorded and not transcribed",
                )
                throw SpeechModelLoadException(
                    "No live speech model loaded after a switch of the recording's language",
                    failure,
                )
            }
            progress.ready()
            val cost = monotonicClock() - began
            if (loaded) {
                models.add(model.id)
                logLine(
                    "Live speech model switched to ${model.id} (was ${from.id}) in $cost ms, " +
                        "at $atMs ms of audio, with ${recordedMs() - atMs} ms of audio waiting",
                )
            } else {
                Log.w(
                    TAG,
                    "Live speech model ${model.id} didn't load; back on ${from.id} after $cost ms, at $atMs ms of audio",
                )
            }
        }
    }

    /** The values a capture went through, in order, for the summary. */
    internal class Trail {
        private val values = mutableListOf<String>()

        @Synchronized
        fun restart(value: String) {
            values.clear()
            values.add(value)
        }

        /**
         * Adds [value] unless it repeats the last one. Returns the previous value ("" when there was
         * none), or null for a repeat.
         */
        @Synchronized
        fun add(value: String): String? {
            val last = values.lastOrNull()
            // A repeat is dropped, so a trail never holds the same value twice in a row.
            if (last == value) return null
            values.add(value)
            // The empty string marks a first value, and callers show it as pending or unknown.
            return last ?: ""
        }

        @Synchronized
        override fun toString() = if (values.isEmpty()) "?" else values.joinToString(">")
    }

    private companion object {
        const val AUDIO_FINISH_WAIT_MS = 1000L
        /**
         * 1600 samples at 16 kHz are 100 ms, one read's worth.
         */
        const val CHUNK_SAMPLES = 1600
        const val LOG_INTERVAL_READS = 50
        const val REPORT_ASKS = 20
        const val TAG = "SherpaOnnxDataSource"
    }
}
