/*
 * Encodes the PCM data of a WAV file into an AAC track inside an MPEG-4 file, using the platform
 * encoder and muxer. encode starts the encoder with the aacFormat settings, opens the muxer, skips
 * the WAV header and hands both to pump. pump alternately feeds raw samples in and moves encoded
 * frames out until the encoder reports end of stream. The muxer gets its track, and is started,
 * only when the encoder announces its output format. durationMs reads the finished file back.
 */
package com.lansavio.data.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.io.use

/**
 * Komprimerer 16 kHz mono-WAV til AAC i en m4a med plattformens mediakodeker.
 */
internal class MediaCodecAudioCompressor : AudioCompressor {

    /**
     * dataBytes is the number of PCM bytes after the header, and pump reads no more than that. The
     * nested finally blocks release the muxer and then the codec, even if encoding throws.
     */
    override fun encode(wav: File, dataBytes: Long, m4a: File) {
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            codec.configure(aacFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val muxer = MediaMuxer(m4a.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                RandomAccessFile(wav, "r").use { input ->
                    // WAV-headeren er 44 byte.
                    input.seek(44L)
                    pump(codec, muxer, input, dataBytes)
                }
                // This is reached only after pump has seen the end-of-stream frame; stop finalizes
                // the MPEG-4 file before release.
                muxer.stop()
            } finally {
                muxer.release()
            }
        } finally {
            codec.release()
        }
    }

    /** Lengden til AAC-sporet i filen, eller null om den ikke kan leses. */
    override fun durationMs(m4a: File): Long? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(m4a.path)
            val format = (0 until extractor.trackCount)
                .map(extractor::getTrackFormat)
                .firstOrNull { it.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC && it.containsKey(MediaFormat.KEY_DURATION) }
            // The track duration is in microseconds, so 2_500_000 becomes 2500 ms; the result is
            // null when no AAC track carries a duration.
            format?.getLong(MediaFormat.KEY_DURATION)?.div(1_000)
        } catch (_: IOException) {
            null
        } catch (_: RuntimeException) {
            null
        } finally {
            extractor.release()
        }
    }

    /**
     * Mater koderen med PCM fra [input] og skriver AAC-rammene til [muxer] til strømmen er slutt.
     */
    private fun pump(codec: MediaCodec, muxer: MediaMuxer, input: RandomAccessFile, dataBytes: Long) {
        val info = MediaCodec.BufferInfo()
        val chunk = ByteArray(MAX_INPUT_BYTES)

        var remaining = dataBytes
        var presentationSamples = 0L
        var draining = false
        var inputDone = false
        var trackIndex = -1
        var idleRounds = 0

        while (true) {
            var progress = false

            if (!inputDone) {
                val buffer = codec.dequeueInputBuffer(TIMEOUT_US)
                if (buffer >= 0) {
                    progress = true
                    val slot = codec.getInputBuffer(buffer)
                        ?: error("The encoder gave no input buffer")
                    // Bare hele 16-bits sampler sendes inn.
                    val want = minOf(remaining, minOf(slot.remaining(), chunk.size).toLong())
                        .toInt() and (1.inv())
                    // want is the smallest of the bytes left, the free space in the input slot and
                    // the chunk size, with its lowest bit cleared: 16383 becomes 16382.
                    val read = if (want > 0) readUpTo(input, chunk, want) else 0
                    // Tidsstempelet er i mikrosekunder.
                    val timeUs = 1_000_000L * presentationSamples / 16_000
                    // A read of zero, because no bytes are left or the file ended early, queues an
                    // empty end-of-stream buffer. Timestamps come from the samples sent so far:
                    // after 8192 samples, 1_000_000 * 8192 / 16_000 gives 512000 us.
                    if (read <= 0) {
                        codec.queueInputBuffer(buffer, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        slot.put(chunk, 0, read)
                        codec.queueInputBuffer(buffer, 0, read, timeUs, 0)
                        remaining -= read
                        presentationSamples += read / 2
                    }
                }
            }

            val out = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    progress = true
                    // The format change must come once and before any media frame, since a muxer
                    // accepts tracks only before start.
                    check(trackIndex < 0) { "The encoder changed its format twice" }
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                }
                out >= 0 -> {
                    progress = true
                    val data = codec.getOutputBuffer(out)
                        ?: error("The encoder gave no output buffer")
                    // The config frame the encoder emits first is not media.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        check(trackIndex >= 0) { "The encoder gave out audio before its format" }
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer.writeSampleData(trackIndex, data, info)
                    }
                    codec.releaseOutputBuffer(out, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        draining = true
                    }
                }
            }

            // A round counts as progress when any buffer or format change was taken. Each idle
            // round waits up to two times 10 ms, so 1_000 idle rounds amount to roughly 10 to 20
            // seconds without output.
            idleRounds = if (progress) 0 else idleRounds + 1
            if (draining) return
            if (idleRounds > MAX_IDLE_ROUNDS) throw IOException("The encoder stopped giving out audio")
        }
    }

    private fun aacFormat(): MediaFormat = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        16_000,
        1,
    ).apply {
        // These settings give AAC-LC at 32 kbit/s. The 16 kHz mono input must match the WAV data,
        // since pump passes its bytes on unchanged.
        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BYTES)
    }

    /**
     * The method loops because one read may return fewer bytes than asked. It stops at end of file
     * and returns the bytes it got, which can be fewer than count, or zero.
     */
    private fun readUpTo(input: RandomAccessFile, into: ByteArray, count: Int): Int {
        var done = 0
        while (done < count) {
            val read = input.read(into, done, count - done)
            if (read < 0) break
            done += read
        }
        return done
    }

    private companion object {
        const val BIT_RATE = 32_000

        const val MAX_INPUT_BYTES = 16_384

        /** 10 ms. */
        const val TIMEOUT_US = 10_000L

        /** Så mange runder på rad uten fremgang regnes som at koderen har stoppet. */
        const val MAX_IDLE_ROUNDS = 1_000
    }
}
