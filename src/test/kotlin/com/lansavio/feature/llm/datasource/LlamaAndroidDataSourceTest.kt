/*
 * Loads a small GGUF file from writeGgufModel through LlamaAndroidDataSource with a scripted
 * AiModelLoadPacing. The first load checks which byte ranges the pacing was asked to read in, then
 * checks that a JSON-schema grammar shapes the generated text. A second load, whose weight copy
 * refuses to go on, must end in PacedLoadStoppedException.
 */
package com.lansavio.feature.llm.datasource

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbelio.aichat.AiChat
import com.lansavio.data.monitor.AiModelLoadPacing
import com.lansavio.data.monitor.PacedAiLoad
import com.lansavio.data.monitor.PacedLoadStoppedException
import com.lansavio.data.monitor.WeightCopy
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.writeGgufModel
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LlamaAndroidDataSourceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Pacing whose weight copy goes on while [room] says so; it records what was read in first. */
    private class Pacing(val room: Boolean) : AiModelLoadPacing {
        // Set by aroundNativeLoad to the ranges it was handed. It stays null until a load passes
        // through the wrapper.
        var readIn: List<LongRange>? = null

        override fun aiLoad(file: File) = object : PacedAiLoad {
            override fun weightCopy(mbPerSecond: Int) = object : WeightCopy {
                // Asked before each tensor is copied. Returning false makes the copy give up,
                // which is how the second load is stopped.
                override fun beforeTensor(doneBytes: Long) = room
                override fun ended() {}
            }

            // Records the ranges first and then runs nativeLoad inside the wrapper, so the test
            // sees what the data source passed before any native work.
            override suspend fun aroundNativeLoad(readIn: List<LongRange>, preReadMbPerSecond: Int, nativeLoad: suspend () -> Unit) {
                this@Pacing.readIn = readIn
                nativeLoad()
            }
        }
    }

    @Test
    fun loadsUnderItsPaceAndStopsWhenTheWeightCopyGivesUp() = runBlocking {
        val model = writeGgufModel(File(context.filesDir, "other.gguf"))
        val pacing = Pacing(room = true)
        val source = LlamaAndroidDataSource(AiChat.getInferenceEngine(context), pacing)
        assertTrue(source.loadModel(model.path, "You name recordings.").isSuccess)
        // A single range from byte 96 up to, but not including, 128, derived by the data source
        // from the file that writeGgufModel produced.
        assertEquals(listOf(96L until 128L), pacing.readIn)
        val grammar = OutputGrammar.JsonSchema("""{"type":"object","properties":{"title":{"type":"string"}},"required":["title"]}""")
        // The emitted pieces, joined, must form JSON with a title field as the schema requires,
        // generated under a 20-token limit.
        assertEquals("""{"title": "Budget talk with Anna."}""", source.sendPrompt("Budget talk with Anna.", 20, grammar).toList().joinToString(""))

        val stopped = LlamaAndroidDataSource(AiChat.getInferenceEngine(context), Pacing(room = false))
            .loadModel(model.path, null)
        // The Result itself is the assertion message, so a wrong outcome shows what came back.
        assertTrue("$stopped", stopped.exceptionOrNull() is PacedLoadStoppedException)
    }
}
