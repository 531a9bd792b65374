/*
 * Drives the engine from getInstance through a model load, a system prompt and streamed answers,
 * then through its failures. Each model is a small GGUF file that writeGgufModel writes into
 * filesDir. An answer is the collected flow of pieces joined into one string, capped by maxTokens
 * and optionally bound to a grammar. loadModel comes before setSystemPrompt and prompts, and the
 * failure test calls cleanUp first so its "No model loaded" check does not depend on an earlier
 * load.
 */
package com.belbelio.aichat.internal

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbelio.aichat.InferenceEngine
import com.lansavio.writeGgufModel
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class InferenceEngineImplTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val engine = InferenceEngineImpl.getInstance(context)
    private val prompt = "Write notes.\n\nWe met Anna today. Buy milk on Friday."

    /**
     * The file name reaches the engine's loadSettings text, as the check after the first load
     * shows.
     */
    private fun model(name: String): File = writeGgufModel(File(context.filesDir, name))

    private fun answer(maxTokens: Int, grammar: InferenceEngine.Grammar? = null) =
        runBlocking { engine.sendUserPrompt(prompt, maxTokens, grammar).toList().joinToString("") }

    @Test
    fun loadsThenAnswersFromThePromptKeepingToItsGrammar() = runBlocking {
        engine.loadModel(model("gemma-3-1b-it-Q8_0.gguf").path)
        assertTrue(engine.loadSettings!!.startsWith("Load settings of gemma-3-1b-it-Q8_0.gguf (Gemma 3 1B's)"))
        // The second time, the system prompt's state comes from the prompt cache.
        engine.setSystemPrompt("You write notes.")
        engine.setSystemPrompt("You write notes.")

        // 50 tokens yield the first sentence of the prompt's text, while a cap of 2 stops after
        // two words.
        assertEquals("We met Anna today.", answer(50))
        assertEquals("We met", answer(2))
        // The schema allows only the keys title (2 to 80 characters) and points (1 to 6 strings),
        // and requires both.
        val schema = """{"type":"object","properties":{"title":{"type":"string","minLength":2,"maxLength":80},
            "points":{"type":"array","minItems":1,"maxItems":6,"items":{"type":"string","minLength":2}}},
            "required":["title","points"],"additionalProperties":false}"""
        val notes = Json.parseToJsonElement(answer(100, InferenceEngine.Grammar.JsonSchema(schema))).jsonObject
        assertEquals(setOf("title", "points"), notes.keys)
        assertTrue(notes.getValue("title").jsonPrimitive.content.startsWith("We met Anna"))
        assertEquals(1, notes.getValue("points").jsonArray.size)
        // The GBNF output must be the literal, then letters only, then a full stop, so the answer
        // ends after one word.
        assertEquals("Title: We.", answer(100, InferenceEngine.Grammar.Gbnf("root ::= \"Title: \" word \".\"\nword ::= [A-Za-z]+\n")))
    }

    @Test
    fun failsWithoutAModelOrAFittingPrompt() = runBlocking {
        engine.cleanUp()
        expect<IllegalStateException>("No model loaded") { answer(10) }
        expect<FileNotFoundException>("No model at") { engine.loadModel(File(context.filesDir, "none.gguf").path) }
        val text = File(context.filesDir, "notes.gguf").apply { writeText("not a model") }
        expect<IOException>("Not a GGUF file") { engine.loadModel(text.path) }

        engine.loadModel(model("other.gguf").path)
        engine.setSystemPrompt("")
        // 5000 repeats of "word " do not fit the 4096 context, so collecting the flow throws.
        expect<IllegalStateException>("does not fit the context of 4096") {
            runBlocking { engine.sendUserPrompt("word ".repeat(5000), 10).toList() }
        }
        // A GBNF grammar that defines no root rule is refused when the answer is collected.
        expect<IllegalStateException>("grammar") { answer(10, InferenceEngine.Grammar.Gbnf("start ::= \"x\"")) }
    }

    /**
     * The block must throw T with a message holding the given text. If it returns instead, the
     * AssertionError from fail is caught as well and reported through the assertion message.
     */
    private suspend inline fun <reified T : Throwable> expect(message: String, block: suspend () -> Unit) {
        try {
            block()
            fail("No ${T::class.simpleName}")
        } catch (e: Throwable) {
            assertTrue("$e", e is T && e.message!!.contains(message))
        }
    }
}
