package com.lansavio.data.audio

import android.util.Log
import com.lansavio.domain.model.AudioRun
import com.lansavio.domain.model.AudioSpan
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlin.text.Charsets

/**
 * Writes a captured recording's samples to its WAV, in its own coroutine.
 *
 * The capturing thread only ever offers the [Channel] — it never waits for a byte to reach the disk, so a stalled file costs the
 * recording its audio, never its loop.
 *
 * Lines marked with [markLine] go to the audio index beside the WAV. [close] ends the queue; the writer drains what is left,
 * fixes the header and closes the files.
 */
internal class CaptureAudioWriter(
    private val files: RecordingAudioFiles,
    private val startedAt: Long,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    capacity: Int = QUEUE_READS,
    private val warn: (String, Throwable?) -> Unit = { m, t -> Log.w(TAG, m, t) },
) {
    private sealed interface Item

    private class Samples(val data: ShortArray) : Item

    private class Line(val id: String, val startMs: Long, val endMs: Long) : Item

    private val queue = Channel<Item>(capacity)
    private val givenUp = AtomicBoolean(false)
    private val job: Job
    private var previous: Job? = null

    init {
        // Started lazily so the job is registered and previous is set before run() reads it.
        job = scope.launch(start = CoroutineStart.LAZY) { run() }
        val path = files.wav.path
        synchronized(writers) {
            previous = writers.put(path, job)
        }
        job.invokeOnCompletion {
            // Removes only this job's entry, so a newer writer of the same path stays registered.
            synchronized(writers) { writers.remove(path, job) }
        }
        job.start()
    }

    /** Writes the first [count] of [samples]. Never blocks; a writer that falls behind costs the recording its audio instead. */
    fun write(samples: ShortArray, count: Int = samples.size) {
        if (count <= 0) return
        // The copy is taken because the bytes reach the disk later, and the caller may reuse its
        // array.
        offer(Samples(samples.copyOf(count)))
    }

    /** Marks a line's span, in milliseconds of this capture, for the audio index. */
    fun markLine(id: String, startMs: Long, endMs: Long) = offer(Line(id, startMs, endMs))

    /** Ends the queue; the writer drains what is left, fixes the file's length and closes it. */
    fun close() {
        queue.close()
    }

    /** Waits for the writer to have written everything it was given, and to have fixed the file's length. */
    suspend fun join() = job.join()

    private fun offer(item: Item) {
        if (givenUp.get()) return
        val sent = queue.trySend(item)
        // A closed queue drops the item quietly; only a full one means the storage fell behind.
        if (sent.isFailure && !sent.isClosed) giveUp("The storage fell behind the capture", null)
    }

    private fun giveUp(reason: String, cause: Throwable?) {
        if (givenUp.compareAndSet(false, true))
            // Warns once, however many items arrive after giving up.
            warn("$reason; the recording goes on without its audio", cause)
    }

    private suspend fun run() {
        // One writer per file: wait for the one before it to finish.
        previous?.let { before ->
            if (withTimeoutOrNull(PREVIOUS_WRITER_WAIT_MS) { before.join() } == null)
                // After the wait the earlier writer may still hold the file, so this one writes
                // nothing rather than write beside it.
                giveUp("An earlier capture of this recording is still writing its audio", null)
        }
        // A compressed file can't be added to by a capture: with the WAV still there it is dropped, otherwise this capture
        // keeps no audio.
        if (files.m4a.exists()) {
            if (files.wav.exists()) files.m4a.delete()
            else giveUp("This recording's audio was compressed, which a capture can't add to, so it is deleted", null)
        }
        var output: Output? = null
        try {
            if (!givenUp.get()) output = open()
            // The loop ends only when close() is called, so join() waits for close() even after
            // giving up.
            for (item in queue) {
                val open = output
                if (open == null || givenUp.get()) continue
                open.take(item)
            }
            // The final length goes into the header only if the file is being kept.
            if (!givenUp.get()) output?.writeHeader()
        } catch (e: Exception) {
            giveUp("Writing the audio failed", e)
            // Keep draining the queue until it is closed.
            for (ignored in queue) {
            }
        } finally {
            try {
                output?.close()
            } catch (e: IOException) {
                giveUp("Closing the audio file failed", e)
            }
            // A recording that gave up its audio keeps none of it.
            if (givenUp.get() && !files.delete()) warn("The audio of a recording that couldn't keep it is still there", null)
        }
    }

    private fun open(): Output {
        files.wav.parentFile?.mkdirs()
        // A non-null result is the data length already in the WAV, and this capture appends after
        // it.
        val existing = if (files.wav.exists()) Wav.repair(files.wav) else null
        if (files.wav.exists() && existing == null) {
            warn("Replacing an audio file Lansavio didn't write", null)
            files.delete()
        }
        val wav = RandomAccessFile(files.wav, "rw")
        try {
            var dataBytes = 0L
            if (existing == null) {
                wav.setLength(0)
                wav.write(Wav.header(0))
            } else {
                dataBytes = existing
            }
            // The index is appended to only when the WAV is continued; a fresh WAV starts a fresh
            // index.
            val index = FileOutputStream(files.index, /*append = */ existing != null)
            try {
                // This run starts where the existing audio ends, so its spans point past the
                // earlier captures.
                val run = AudioRun(startedAt, Wav.durationMs(dataBytes))
                index.write(AudioIndex.run(run).toByteArray(Charsets.UTF_8))
                return Output(wav, index, dataBytes, run.startMs)
            } catch (e: IOException) {
                // The handle is closed before rethrowing, and run() then gives up.
                index.close()
                throw e
            }
        } catch (e: IOException) {
            wav.close()
            throw e
        }
    }

    private class Output(
        private val wav: RandomAccessFile,
        private val index: FileOutputStream,
        private var dataBytes: Long,
        private val runStartMs: Long,
    ) {
        /** Whether the data has reached the largest length a WAV header can announce. */
        private var full = false

        private var bytes = ByteArray(0)
        private var headerSays = dataBytes

        fun take(item: Item) {
            when (item) {
                is Samples -> append(item.data)
                is Line -> {
                    // Capture-relative times become positions in the whole WAV by adding the run's
                    // start.
                    val line = AudioIndex.line(
                        item.id,
                        AudioSpan(runStartMs + item.startMs, runStartMs + item.endMs),
                    )
                    if (line != null) index.write(line.toByteArray(Charsets.UTF_8))
                }
            }
        }

        private fun append(samples: ShortArray) {
            val size = samples.size * 2
            // The largest data length a WAV header can announce.
            if (dataBytes + size > 4294967259L) {
                if (!full) {
                    // Set first so the header is written only once.
                    full = true
                    writeHeader()
                    Log.w("CaptureAudioWriter", "The WAV file is full; the rest of this capture keeps no audio")
                }
                return
            }
            // The buffer only grows and is reused between appends.
            if (bytes.size < size) bytes = ByteArray(size)
            Wav.toBytes(samples, samples.size, bytes)
            // Data starts after the 44-byte header, and writeHeader moves the file pointer, so
            // each append seeks to its own offset.
            wav.seek(44 + dataBytes)
            wav.write(bytes, 0, size)
            dataBytes += size
            // The header is rewritten every so often, so a crash loses at most what came since.
            if (dataBytes - headerSays >= HEADER_EVERY_BYTES) writeHeader()
        }

        fun writeHeader() {
            wav.seek(0)
            wav.write(Wav.header(dataBytes))
            headerSays = dataBytes
        }

        fun close() {
            try {
                // The WAV is closed even if closing the index throws.
                index.close()
            } finally {
                wav.close()
            }
        }
    }

    companion object {
        const val QUEUE_READS = 300
        const val HEADER_EVERY_BYTES = 160_000L
        const val PREVIOUS_WRITER_WAIT_MS = 5_000L

        /** The writer of each WAV path, so a new writer waits for the one before it. */
        private val writers = HashMap<String, Job>()

        private const val TAG = "LansavioAudio"
    }
}
