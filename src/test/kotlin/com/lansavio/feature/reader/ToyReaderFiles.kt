package com.lansavio.feature.reader

import android.content.Context
import com.lansavio.data.config.ModelSource
import com.lansavio.data.config.ReaderModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.reading.IndicPreprocessor
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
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

    /**
     * Serves this model as the INT8 reader from 127.0.0.1 (ONNX files behind their IR-version tag, the files it
     * lacks as filler), points the model source at it and, with [download], downloads it, so the app finds it
     * verified. Stop the returned server and clear the source when done.
     */
    fun install(context: Context, download: Boolean = true): HttpServer {
        val dir = write(Files.createTempDirectory("toy-reader").toFile())
        val model = ReaderModelId.INT8
        val content = ReaderModels.INT8.files.associate { file ->
            val name = file.spec.name
            val bytes = File(dir, name).takeIf { it.isFile }?.readBytes() ?: "filler".toByteArray()
            ModelSource.readerPath(model, name) to if (name.endsWith(".onnx")) byteArrayOf(0x08) + bytes else bytes
        }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = content[exchange.requestURI.path.removePrefix("/")]
                exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
                bytes?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val manifest = content.entries.joinToString("\n") { (path, bytes) -> "${sha256(bytes)} ${bytes.size} $path" }
        ModelSource.set(context, "http://127.0.0.1:${server.address.port}", manifest)
        if (download) runBlocking { ModelDownloadManager(context).downloadReaderModel(model).toList() }
        return server
    }
}
