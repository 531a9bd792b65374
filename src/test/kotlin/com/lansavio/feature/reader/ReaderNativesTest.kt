package com.lansavio.feature.reader

import com.lansavio.domain.reading.PieceIds
import com.lansavio.reader.ReaderEngine
import com.lansavio.reader.ReaderException
import com.lansavio.reader.ReaderGraphs
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderNativesTest {
    private val dir = ToyReaderFiles.write(Files.createTempDirectory("reader").toFile())
    private val graphs = ReaderGraphs(
        File(dir, "encoder_model.onnx"), File(dir, "decoder_model.onnx"), File(dir, "decoder_with_past_model.onnx"),
    )
    private val limits = ReaderLimits.parse(File(dir, "config.json").readText())
    private val pieceIds = PieceIds.of(File(dir, "dict.SRC.json").readText(), File(dir, "dict.TGT.json").readText())

    @Test
    fun malayalamLinesAreReadThroughTheNativeReader() {
        val tokenizer = ReaderNatives.DEVICE.tokenizer().apply { load(File(dir, "model.SRC")) }
        val engine = ReaderNatives.DEVICE.engine().apply { load(graphs, ReaderArm.DEFAULT.options(limits)) }
        fun read(line: String, maxNewTokens: Int = 0, minTokens: Int = 1) =
            engine.translate(pieceIds.sourceIds(tokenizer.pieces(line)), 4, maxNewTokens, minTokens)

        assertEquals(listOf("▁നന്ദി", "▁സുഹൃത്തേ"), tokenizer.pieces("നന്ദി  സുഹൃത്തേ"))
        val reading = read("നന്ദി സുഹൃത്തേ")
        assertEquals(listOf("▁thanks", "▁friend"), pieceIds.targetPieces(reading.ids))
        assertEquals(3, reading.steps)
        assertTrue(!reading.capped && reading.meanLogProb < 0)
        // A word outside the vocabulary reads as <unk>, which no target piece shows.
        assertEquals(listOf("▁home"), pieceIds.targetPieces(read("വീട് ഭൂമി").ids))
        // One new token at most: the reading is capped; the worst case is decoded to the engine's cap.
        assertTrue(read("നന്ദി സുഹൃത്തേ", maxNewTokens = 1).let { it.capped && it.ids.size == 1 })
        val cap = ReaderEngine.maxNewTokens(2, limits.maxTargetPositions)
        assertEquals(cap, read("നന്ദി സുഹൃത്തേ", minTokens = cap).let { assertTrue(it.capped); it.ids.size })

        engine.cancel()
        assertThrows(ReaderException.Cancelled::class.java) { read("നന്ദി") }
        engine.release()
        tokenizer.release()
        assertThrows(ReaderException.NotLoaded::class.java) { engine.translate(intArrayOf(4, 5, 2), 4, 0, 1) }
        assertThrows(ReaderException.NotLoaded::class.java) { tokenizer.pieces("നന്ദി") }
    }

    @Test
    fun unusableFilesFailWithTheirStatus() {
        val engine = ReaderNatives.DEVICE.engine()
        assertThrows(ReaderException.NotLoaded::class.java) { engine.translate(intArrayOf(4, 5, 2), 4, 0, 1) }
        val missing = graphs.copy(decoder = File(dir, "absent.onnx"))
        assertThrows(ReaderException.LoadFailed::class.java) { engine.load(missing, ReaderArm.DEFAULT.options(limits)) }
        engine.load(graphs, ReaderArm.DEFAULT.options(limits))
        // An id past the source vocabulary is refused as input.
        assertThrows(ReaderException.BadInput::class.java) { engine.translate(intArrayOf(4, 5, 500, 2), 4, 0, 1) }
        engine.release()
        val tokenizer = ReaderNatives.DEVICE.tokenizer()
        assertThrows(ReaderException.BadModel::class.java) { tokenizer.load(File(dir, "config.json")) }
        tokenizer.release()
    }
}
