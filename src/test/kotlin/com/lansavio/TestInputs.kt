package com.lansavio

import android.content.Context
import com.lansavio.data.audio.Wav
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.domain.model.LlmModelVariant
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/** A GGUF file with one tensor, output.weight, from byte 96 to the end: what the language model stand-in loads. */
fun writeGgufModel(file: File): File = file.apply {
    parentFile!!.mkdirs()
    val tensor = "output.weight".toByteArray()
    writeBytes(
        ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
            .put("GGUF".toByteArray()).putInt(3).putLong(1).putLong(0)
            .putLong(tensor.size.toLong()).put(tensor).putInt(1).putLong(8).putInt(0).putLong(0)
            .array(),
    )
}

/** The AI model as a GGUF file with one tensor, where the app keeps its download. */
fun putAiModelInPlace(context: Context): File =
    writeGgufModel(File(File(context.getExternalFilesDir(null), "models"), modelConfigForVariant(LlmModelVariant.Q8_0).llmFilename))

/** 20 s of a recording's audio as the recorder leaves it: a second of quiet, 18 s of a loud tone, a second of quiet. */
fun putRecordedAudio(context: Context, sessionId: String): File {
    val samples = ShortArray(320_000) { i -> if (i in 16_000 until 304_000) (if (i / 36 % 2 == 0) 24_000 else -24_000).toShort() else 0 }
    val bytes = ByteArray(samples.size * 2)
    Wav.toBytes(samples, samples.size, bytes)
    return File(context.filesDir, "audio/$sessionId.wav").apply {
        parentFile!!.mkdirs()
        writeBytes(Wav.header(bytes.size.toLong()) + bytes)
    }
}

/**
 * The microphone hears 1 s of quiet, then [stretches] times 1.5 s of a tone (two tones in turn) and 1.5 s of quiet.
 * Returns whether all of it has been heard.
 */
fun feedSpeech(stretches: Int = 2): () -> Boolean {
    fun tone(hz: Double, n: Int) = ShortArray(n) { (0.8 * 32767 * sin(2 * PI * hz * it / 16000)).toInt().toShort() }
    val script = (0 until stretches).fold(ShortArray(16000)) { heard, i -> heard + tone(if (i % 2 == 0) 440.0 else 3000.0, 24000) + ShortArray(24000) }
    val played = AtomicInteger()
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val at = played.getAndAdd(sizeInShorts)
            if (at >= script.size) Thread.sleep(100)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = script.getOrElse(at + i) { 0 }
            return sizeInShorts
        }
    })
    return { played.get() >= script.size + 16000 }
}
