/*
 * Loads one GGUF model through the native library, streams completions from it, and caches
 * evaluated system-prompt state on disk. loadModel unloads the old model, picks settings,
 * optionally lets a pacing object run the native load, then records the handle, the model key and
 * a settings description. setSystemPrompt uses that key and description to find a saved state
 * before evaluating the prompt again. Native work on the handle goes through a dispatcher that
 * runs one block at a time.
 */
package com.belbelio.aichat.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * [InferenceEngine] over the native library `ai-chat` (llama.cpp). Every native call runs on one
 * thread; the model is a native handle, 0 while none is loaded.
 */
internal class InferenceEngineImpl private constructor(
    private val debuggable: Boolean,
    cacheDir: File,
) : InferenceEngine {

    /**
     * At most one block runs at a time, so a load, a prompt evaluation and token steps never
     * overlap.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val llama = Dispatchers.IO.limitedParallelism(1)

    /**
     * The initializer calls the external buildTag, so the library must already be loaded;
     * getInstance loads it before constructing.
     */
    private val cache = PromptCache(File(cacheDir, "prompt-cache"), buildTag())
    /**
     * Checked before each token by sendUserPrompt, so a cleanUp or a new load ends a running
     * stream.
     */
    @Volatile private var handle = 0L
    @Volatile private var model: PromptCache.Model? = null
    @Volatile private var described = ""

    /**
     * cleanUp leaves this and described alone, so they still show the last load after an unload.
     */
    @Volatile override var loadSettings: String? = null
        private set

    /**
     * An elapsedRealtime deadline, so it also counts time in deep sleep.
     */
    @Volatile private var armedUntil = 0L
    private val debugLoads = AtomicInteger()

    override suspend fun loadModel(pathToModel: String, nThreads: Int, pacing: InferenceEngine.LoadPacing?) {
        val file = File(pathToModel)
        // Checked before cleanUp, so a missing file leaves the current model loaded.
        if (!file.isFile) throw FileNotFoundException("No model at $pathToModel")
        // Runs before the load, so a failed load leaves no model at all rather than the old one.
        cleanUp()
        val defaults = ModelDefaults.of(file.name)
        // armed() is read once here; arming after this line does not change this load.
        val chosen = LoadSettings.forLoad(defaults.settings, debuggable, armed(), ::property) { Log.w(TAG, it) }
        val direct = chosen.directIo && directIoApplies(pathToModel)
        // The copied layer weights are walked by the copy, the rest is read in place.
        val readIn = withContext(Dispatchers.IO) { InPlaceTensors.ranges(GgufTensors.read(file), chosen.repack) }
        // The closure may be run by the pacing object whenever it chooses, so handle is set only
        // once it actually runs.
        val nativeLoad: suspend () -> Unit = {
            val copy = pacing?.takeIf { chosen.copyPaceMbPerSecond != LoadSettings.PACE_OFF }
                ?.weightCopy(chosen.copyPaceMbPerSecond)
            val loaded = withContext(llama) {
                try {
                    load(pathToModel, nThreads, chosen.nCtx, chosen.nOutputsMax, chosen.mmap && !direct, chosen.kvQ8, copy)
                } finally {
                    // In finally, so the pacing object hears the end even when the native load
                    // throws.
                    copy?.ended()
                }
            }
            if (loaded == 0L) throw IllegalStateException("${file.name} could not be loaded")
            handle = loaded
        }
        // Without pacing, readIn is computed but not used.
        if (pacing != null) pacing.aroundNativeLoad(readIn, chosen.preReadMbPerSecond, nativeLoad) else nativeLoad()
        // If the native load threw, this is never reached and model stays null from cleanUp, which
        // turns off the prompt cache.
        model = PromptCache.Model.of(pathToModel)
        described = chosen.describe(direct)
        loadSettings = LoadSettings.loadLine(file.name, defaults, chosen, described).also { Log.i(TAG, it) }
        if (chosen.dropsCopied(direct)) {
            // A null array from the native call skips the log line; a partial drop logs as a
            // warning.
            withContext(llama) { CopiedDrop.of(dropCopied(handle)) }?.line(file.name)?.let { (line, partial) ->
                if (partial) Log.w(TAG, line) else Log.i(TAG, line)
            }
        }
    }

    override suspend fun setSystemPrompt(systemPrompt: String) = withContext(llama) {
        val loaded = loadedHandle()
        val path = model?.let { cache.pathFor(it, described, systemPrompt) }
        // If the saved state fails to load, the prompt is evaluated again below.
        if (path != null && File(path).isFile && loadState(loaded, path)) {
            cache.afterUse(path)
            return@withContext
        }
        // A non-null string from the native call is an error message.
        systemPrompt(loaded, systemPrompt)?.let { throw IllegalStateException(it) }
        if (path != null) {
            // The state is written to a .tmp file and then renamed, so a half-written file never
            // sits at the cache path.
            val tmp = File("$path.tmp")
            if (saveState(loaded, tmp.path) && tmp.renameTo(File(path))) cache.afterUse(path) else tmp.delete()
        }
    }

    override fun sendUserPrompt(message: String, predictLength: Int, grammar: InferenceEngine.Grammar?): Flow<String> = flow {
        val loaded = loadedHandle()
        val (text, schema) = when (grammar) {
            null -> null to false
            is InferenceEngine.Grammar.Gbnf -> grammar.text to false
            is InferenceEngine.Grammar.JsonSchema -> grammar.schema to true
        }
        userPrompt(loaded, message, predictLength, text, schema)?.let { throw IllegalStateException(it) }
        // Stops when nextToken returns null or the handle has changed since the prompt was sent.
        while (handle == loaded) emit(nextToken(loaded) ?: break)
    }.flowOn(llama)

    override suspend fun setSampling(temperature: Float, topK: Int, topP: Float, minP: Float, repeatPenalty: Float) =
        withContext(llama) { sampling(temperature, topK, topP, minP, repeatPenalty) }

    override suspend fun forgetPromptCache(): Boolean = withContext(llama) { cache.clear() }

    override suspend fun cleanUp() = withContext(llama) {
        if (handle != 0L) unload(handle)
        handle = 0L
        model = null
    }

    /**
     * Needs no handle and does not go through the single-block dispatcher.
     */
    override fun dropCachedPages(path: String): Boolean = dropCached(path)

    override fun armDebugLoadSettings(durationMs: Long) {
        // For example, 30000 arms loads for the next 30 s; zero or a negative value disarms.
        armedUntil = if (durationMs > 0) SystemClock.elapsedRealtime() + durationMs else 0L
    }

    override suspend fun <T> withDebugLoadSettings(block: suspend () -> T): T {
        // A counter rather than a flag, so nested or concurrent blocks each keep loads armed until
        // the last one ends.
        debugLoads.incrementAndGet()
        try {
            return block()
        } finally {
            debugLoads.decrementAndGet()
        }
    }

    private fun armed() = debugLoads.get() > 0 || SystemClock.elapsedRealtime() < armedUntil

    private fun loadedHandle() = handle.takeIf { it != 0L } ?: throw IllegalStateException("No model loaded")

    /** A system property, or "" when it can't be read. */
    private fun property(name: String): String = runCatching {
        // Reflection on a hidden platform class; any failure yields an empty string.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as String
    }.getOrDefault("")

    private external fun buildTag(): String
    private external fun directIoApplies(path: String): Boolean
    private external fun load(
        path: String, nThreads: Int, nCtx: Int, nOutputsMax: Int, mmap: Boolean, kvQ8: Boolean,
        copy: InferenceEngine.LoadPacing.WeightCopy?,
    ): Long
    private external fun unload(handle: Long)
    private external fun dropCopied(handle: Long): LongArray?
    private external fun dropCached(path: String): Boolean
    private external fun systemPrompt(handle: Long, prompt: String): String?
    private external fun saveState(handle: Long, path: String): Boolean
    private external fun loadState(handle: Long, path: String): Boolean
    private external fun sampling(temperature: Float, topK: Int, topP: Float, minP: Float, repeatPenalty: Float)
    private external fun userPrompt(handle: Long, prompt: String, maxTokens: Int, grammar: String?, jsonSchema: Boolean): String?
    private external fun nextToken(handle: Long): String?

    companion object {
        private const val TAG = "AiChat"

        @Volatile private var instance: InferenceEngineImpl? = null

        /** The one engine of the process. */
        fun getInstance(context: Context): InferenceEngine = instance ?: synchronized(this) {
            instance ?: run {
                // Must run before the constructor, whose field initializer calls a native method.
                System.loadLibrary("ai-chat")
                // Uses the application context so the singleton does not hold an activity.
                val app = context.applicationContext ?: context
                InferenceEngineImpl(
                    (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                    app.cacheDir,
                ).also { instance = it }
            }
        }
    }
}
