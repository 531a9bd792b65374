/*
 * Decodes the first audio track of an MPEG-4 file into a 16 kHz mono WAV file with the platform
 * decoder. decode configures a decoder from the track format and writes a placeholder header. Pump
 * then feeds compressed samples in and writes averaged mono PCM out until end of stream or
 * cancellation. The header is then rewritten with the byte count that Pump returns. durationMs
 * reads the length from the file metadata, not from a track format.
 */
package com.lansavio.data.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.io.use

/**
 * Dekomprimerer lydsporet i en m4a til 16 kHz mono-WAV med plattformens mediakodeker.
 */
internal class MediaCodecAudioDecoder : AudioDecoder {

    /**
     * If Pump throws, the header is not rewritten; the finally blocks still release the codec and
     * then the extractor.
     */
    override fun decode(m4a: File, wav: File, cancelled: () -> Boolean) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(m4a.path)
            // The first track whose MIME type starts with audio/ is used. No other track is
            // selected, so the extractor returns only that track's samples.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("The file holds no audio")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)

            val codec = MediaCodec.createDecoderByType(
                checkNotNull(format.getString(MediaFormat.KEY_MIME)),
            )
            try {
                codec.configure(format, /* surface = */ null, /* crypto = */ null, /* flags = */ 0)
                codec.start()
                RandomAccessFile(wav, "rw").use { out ->
                    out.setLength(0)
                    out.write(Wav.header(0)) // skrevet om når samplene er tellet
                    val dataBytes = Pump(extractor, codec, format, out, cancelled).run()
                    // Seeking back to 0 overwrites the placeholder with a header that carries the
                    // real data size.
                    out.seek(0)
                    out.write(Wav.header(dataBytes))
                }
            } finally {
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * The metadata duration is a decimal string in milliseconds. A missing or unparsable value, or
     * any IOException or RuntimeException, gives null.
     */
    override fun durationMs(m4a: File): Long? = try {
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(m4a.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    } catch (_: IOException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    /**
     * Driver dekoderen til slutten av strømmen og gir tilbake hvor mange databyte som ble skrevet.
     */
    private class Pump(
        private val extractor: MediaExtractor,
        private val codec: MediaCodec,
        format: MediaFormat,
        private val out: RandomAccessFile,
        private val cancelled: () -> Boolean,
    ) {
        /**
         * The count starts from the track's channel count, or 1 when the track has none.
         * takeFormat replaces it when the decoder reports its own output format.
         */
        private var channels = format.integer(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
        private var dataBytes = 0L
        private var samples = ShortArray(0)
        private var bytes = ByteArray(0)

        fun run(): Long {
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var idleRounds = 0

            while (true) {
                if (cancelled()) throw CancellationException("Decoding the audio was cancelled")
                var progress = false

                if (!inputDone) {
                    val buffer = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (buffer >= 0) {
                        progress = true
                        val slot = codec.getInputBuffer(buffer)
                            ?: error("The decoder gave no input buffer")
                        val read = extractor.readSampleData(slot, 0)
                        if (read < 0) {
                            // A negative read means the extractor has no samples left, so this
                            // empty buffer carries only the end-of-stream flag.
                            codec.queueInputBuffer(buffer, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(buffer, 0, read, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val out = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        progress = true
                        takeFormat(codec.outputFormat)
                    }
                    out >= 0 -> {
                        progress = true
                        if (info.size > 0) {
                            val data = codec.getOutputBuffer(out)
                                ?: error("The decoder gave no output buffer")
                            data.position(info.offset)
                            data.limit(info.offset + info.size)
                            writeMono(data)
                        }
                        codec.releaseOutputBuffer(out, false)
                        // The loop ends only when the end-of-stream buffer comes back out, so
                        // every decoded frame is written before run returns.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }

                idleRounds = if (progress) 0 else idleRounds + 1
                if (idleRounds > MAX_IDLE_ROUNDS) throw IOException("The decoder stopped giving out audio")
            }

            return dataBytes
        }

        private fun takeFormat(format: MediaFormat) {
            val rate = format.integer(MediaFormat.KEY_SAMPLE_RATE)
            // A missing rate is accepted; only a known rate other than 16000 fails, since no
            // resampling is done.
            if (rate != null && rate != 16_000) {
                throw IOException("The audio is at $rate Hz, not 16000")
            }
            val encoding = format.integer(MediaFormat.KEY_PCM_ENCODING) ?: AudioFormat.ENCODING_PCM_16BIT
            if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
                throw IOException("The decoder gives out samples of another kind ($encoding)")
            }
            // The count falls back to the previous value and never goes below 1, which keeps
            // writeMono from dividing by zero.
            channels = (format.integer(MediaFormat.KEY_CHANNEL_COUNT) ?: channels).coerceAtLeast(1)
        }

        /** Blander ned til mono ved å ta snittet av kanalene, og skriver samplene til WAV-filen. */
        private fun writeMono(pcm: ByteBuffer) {
            val interleaved = pcm.order(ByteOrder.nativeOrder()).asShortBuffer()
            // A frame is one sample per channel: 4096 bytes of stereo are 2048 shorts, so 1024
            // frames, written out as 2048 bytes.
            val frames = interleaved.remaining() / channels
            if (frames == 0) return

            // RIFF-størrelsen i headeren (36 + data) må passe i 32 bit.
            if (dataBytes + frames.toLong() * 2 > 4_294_967_259L) {
                // The limit is 4_294_967_295 minus 36, the largest data size whose RIFF size still
                // fits in 32 bits.
                throw IOException("The audio is longer than a WAV file holds")
            }

            // The arrays only grow, so they are reused across buffers and sized for the largest
            // frame count seen so far.
            if (samples.size < frames) {
                samples = ShortArray(frames)
                bytes = ByteArray(frames * 2)
            }
            // Integer division truncates toward zero: stereo samples 3 and -2 sum to 1 and give 0.
            // Shorts left over after the last whole frame are not read.
            for (frame in 0 until frames) {
                var sum = 0
                repeat(channels) { sum += interleaved.get() }
                samples[frame] = (sum / channels).toShort()
            }
            Wav.toBytes(samples, frames, bytes)
            this.out.write(bytes, 0, frames * 2)
            dataBytes += frames.toLong() * 2
        }
    }

    private companion object {
        /** 10 ms. */
        const val TIMEOUT_US = 10_000L

        /** Så mange runder på rad uten fremgang regnes som at dekoderen har stoppet. */
        const val MAX_IDLE_ROUNDS = 1_000

        fun MediaFormat.integer(key: String): Int? =
            if (containsKey(key)) getInteger(key) else null
    }
}
