/*
 * Drives the device reader natives, a tokenizer and a translation engine, over the small model
 * that ToyReaderFiles writes to a fresh temp directory. A LineReader built on them must read
 * Malayalam lines into English words. The test then checks the engine's decode caps, cancel and
 * release, and the error status each kind of bad input or file produces. Graph paths, the limits
 * from config.json and the source and target piece ids are built once per test instance.
 */
package com.lansavio.feature.reader

import com.lansavio.domain.reading.IndicPreprocessor
import com.lansavio.domain.reading.PieceIds
import com.lansavio.reader.ReaderEngine
import com.lansavio.reader.ReaderException
import com.lansavio.reader.ReaderGraphs
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderNativesTest {
    private val dir = ToyReaderFiles.write(Files.createTempDirectory("reader").toFile())
    private val graphs = ReaderGraphs(
        File(dir, "encoder_model.onnx"), File(dir, "decoder_model.onnx"), File(dir, "decoder_with_past_model.onnx"),
    )
    /**
     * Limits parsed from the toy config.json, which includes its maximum source and target
     * positions.
     */
    private val limits = ReaderLimits.parse(File(dir, "config.json").readText())
    private val pieceIds = PieceIds.of(File(dir, "dict.SRC.json").readText(), File(dir, "dict.TGT.json").readText())

    @Test
    fun malayalamLinesAreReadThroughTheNativeReader() = runBlocking<Unit> {
        val tokenizer = ReaderNatives.DEVICE.tokenizer().apply { load(File(dir, "model.SRC")) }
        val engine = ReaderNatives.DEVICE.engine().apply { load(graphs, ReaderArm.DEFAULT.options(limits)) }
        // With maxPieces = 1, each tokenizer piece becomes its own part and is translated
        // separately. The lambda passes the same extra arguments as the direct translate calls
        // below.
        val reader = LineReader(tokenizer::pieces, pieceIds, { engine.translate(it, 4, 0, 1) }, maxPieces = 1)

        // One part a piece; a word outside the vocabulary reads as <unk>, which no target piece shows.
        val line = reader.read("നന്ദി സുഹൃത്തേ")
        assertEquals("thanks friend", line.text)
        assertEquals(listOf(1, 1), line.parts.map { it.tokens })
        // The reading reports its decode steps, whether it was capped, and its mean
        // log-probability, which must be negative.
        assertTrue(line.steps == 4 && !line.capped && line.meanLogProb!! < 0)
        assertEquals("home", reader.read("വീട് ഭൂമി").text)
        // A blank line gives the shared EMPTY reading.
        assertEquals(LineReading.EMPTY, reader.read("  "))

        // One new token at most caps the reading; the worst case is decoded to the engine's cap.
        val source = pieceIds.sourceIds(tokenizer.pieces(IndicPreprocessor.preprocess("നന്ദി സുഹൃത്തേ").text))
        assertTrue(engine.translate(source, 4, 1, 1).let { it.capped && it.ids.size == 1 })
        val cap = ReaderEngine.maxNewTokens(2, limits.maxTargetPositions)
        // Decoding with the engine's own cap yields exactly cap ids and is still flagged as
        // capped.
        assertEquals(cap, engine.translate(source, 4, 0, cap).let { assertTrue(it.capped); it.ids.size })

        engine.cancel()
        // After cancel, the engine refuses further work with Cancelled.
        assertThrows(ReaderException.Cancelled::class.java) { engine.translate(source, 4, 0, 1) }
        engine.release()
        tokenizer.release()
        // Once released, both the engine and the tokenizer report NotLoaded.
        assertThrows(ReaderException.NotLoaded::class.java) { engine.translate(source, 4, 0, 1) }
        assertThrows(ReaderException.NotLoaded::class.java) { tokenizer.pieces("നന്ദി") }
    }

    @Test
    fun unusableFilesFailWithTheirStatus() {
        val engine = ReaderNatives.DEVICE.engine()
        assertThrows(ReaderException.NotLoaded::class.java) { engine.translate(intArrayOf(4, 5, 2), 4, 0, 1) }
        // copy replaces only the decoder graph, with a path that does not exist.
        val missing = graphs.copy(decoder = File(dir, "absent.onnx"))
        assertThrows(ReaderException.LoadFailed::class.java) { engine.load(missing, ReaderArm.DEFAULT.options(limits)) }
        // A failed load leaves the engine able to take a later good load.
        engine.load(graphs, ReaderArm.DEFAULT.options(limits))
        // An id past the source vocabulary is refused as input.
        assertThrows(ReaderException.BadInput::class.java) { engine.translate(intArrayOf(4, 5, 500, 2), 4, 0, 1) }
        engine.release()
        val tokenizer = ReaderNatives.DEVICE.tokenizer()
        // config.json is JSON text rather than a SentencePiece model, so loading it as one fails
        // with BadModel.
        assertThrows(ReaderException.BadModel::class.java) { tokenizer.load(File(dir, "config.json")) }
        tokenizer.release()
    }
}
