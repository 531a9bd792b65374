package com.lansavio.feature.reader

import com.lansavio.domain.reading.IndicPreprocessor
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A small reader model in the formats the reader reads: a SentencePiece model.SRC, the two vocabularies and
 * config.json; the graphs are placeholders for the stand-in. Each Malayalam word, as the preprocessing hands it
 * on, is read as the English word under the same id.
 */
object ToyReaderFiles {
    private val WORDS = mapOf("നന്ദി" to "▁thanks", "സുഹൃത്തേ" to "▁friend", "വീട്" to "▁home")
        .mapKeys { "▁" + IndicPreprocessor.preprocess(it.key).text }

    fun write(dir: File): File {
        dir.mkdirs()
        val specials = listOf("<s>", "<pad>", "</s>", "<unk>")
        fun json(entries: List<Pair<String, Int>>) = entries.joinToString(",", "{", "}") { "\"${it.first}\":${it.second}" }
        val ids = WORDS.keys.mapIndexed { i, w -> w to 10 + i }
        File(dir, "dict.SRC.json").writeText(json(specials.mapIndexed { i, s -> s to i } + listOf("mal_Mlym" to 4, "eng_Latn" to 5) + ids))
        File(dir, "dict.TGT.json").writeText(json(specials.mapIndexed { i, s -> s to i } + ids.map { WORDS.getValue(it.first) to it.second }))
        val model = ByteArrayOutputStream()
        WORDS.keys.forEach { piece ->
            val text = piece.toByteArray()
            val score = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(-1f).array()
            val inner = byteArrayOf(0x0A, text.size.toByte()) + text + byteArrayOf(0x15) + score
            model.write(byteArrayOf(0x0A, inner.size.toByte()) + inner)
        }
        File(dir, "model.SRC").writeBytes(model.toByteArray())
        File(dir, "config.json").writeText(
            """{"encoder_vocab_size":100,"max_source_positions":256,"max_target_positions":256,""" +
                """"decoder_start_token_id":2,"eos_token_id":2,"pad_token_id":1}""",
        )
        listOf("encoder_model.onnx", "decoder_model.onnx").forEach { File(dir, it).writeText("graph") }
        File(dir, "decoder_with_past_model.onnx").writeText("past_key_values.0.decoder.key past_key_values.1.decoder.key")
        return dir
    }
}
