package com.lansavio.data.repository

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.lansavio.data.datasource.LlmDataSource
import com.lansavio.data.monitor.AnswerFloor
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.monitor.ModelMemoryLines
import com.lansavio.data.util.PerfLogger
import com.lansavio.domain.model.ThermalThrottle
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.currentSampling
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [LlmRepository] over an [LlmDataSource]: keeps which model is loaded, the system prompt and the
 * thread hint, and logs memory around loads.
 */
class LlmRepositoryImpl(
    private val llmDataSource: LlmDataSource,
    private val settingsRepository: SettingsRepository,
    private val context: Context,
    modelLoadPacing: ModelLoadPacing,
) : LlmRepository {

    private val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    private val memoryLines = ModelMemoryLines.forApp(context, TAG)
    private val answerFloor = AnswerFloor.forApp(modelLoadPacing.memoryFloor, context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val loadLock = Mutex()
    private val generating = AtomicBoolean(false)
    private val interactive = AtomicInteger(0)

    /** Thread count handed to the engine; -1 leaves it to the engine. */
    @Volatile private var nThreadsHint = -1
    @Volatile private var loadedModelPath: String? = null
    @Volatile private var lastModelPath: String? = null
    @Volatile private var switchedModelPath: String? = null
    @Volatile private var lastSystemPrompt: String? = null
    /** Model file whose first answer still waits on the answer floor. */
    @Volatile private var firstAnswerOf: String? = null
    /** Set when the model was dropped while a load ran; the load then unloads what it loaded. */
    @Volatile private var unloadWhenLoaded = false
    @Volatile private var memoryConstrained = false
    private val promptHashes = debuggable
    private val perfSnapshots = debuggable

    override suspend fun initialize(modelPath: String, systemPrompt: String?, loadImmediately: Boolean): Result<Unit> {
        systemPrompt?.let { lastSystemPrompt = it }
        lastModelPath = modelPath
        return if (loadImmediately) loadModel(modelPath, lastSystemPrompt, 0) else Result.success(Unit)
    }

    override suspend fun updateSystemPrompt(systemPrompt: String): Result<Unit> {
        lastSystemPrompt = systemPrompt
        return if (loadedModelPath != null) llmDataSource.updateSystemPrompt(systemPrompt) else Result.success(Unit)
    }

    /** Loads the current model unless it is the one in memory. */
    override suspend fun reloadModel(): Result<Unit> {
        val path = lastModelPath ?: return Result.failure(IllegalStateException("No model chosen"))
        if (loadedModelPath == path) return Result.success(Unit)
        return loadModel(path, lastSystemPrompt, 0)
    }

    override suspend fun cleanup() {
        llmDataSource.cleanup()
        loadedModelPath = null
        switchedModelPath = null
        firstAnswerOf = null
    }

    override fun forgetPromptCache() {
        scope.launch { llmDataSource.forgetPromptCache() }
    }

    override suspend fun forgetModel() {
        if (loadLock.isLocked) unloadWhenLoaded = true
        loadLock.withLock { if (loadedModelPath != null) cleanup() }
    }

    override fun isModelInMemory(): Boolean = loadedModelPath != null

    override fun isSwitchedModelInMemory(): Boolean = switchedModelPath != null && switchedModelPath == loadedModelPath

    override fun generateInsight(text: String, systemPrompt: String?, maxTokens: Int, grammar: OutputGrammar?): Flow<String> =
        generateInsight(text, systemPrompt, maxTokens, grammar, null)

    override fun generateInsight(
        text: String,
        systemPrompt: String?,
        maxTokens: Int,
        grammar: OutputGrammar?,
        lead: String?,
    ): Flow<String> = flow {
        reloadModel().getOrThrow()
        generating.set(true)
        try {
            streamInsight(systemPrompt, text, grammar, lead.orEmpty(), maxTokens, this)
        } finally {
            generating.set(false)
        }
    }

    override fun isLargeContext(inputChars: Int): Boolean = inputChars >= LARGE_CONTEXT_CHARS

    override fun isMemoryConstrained(): Boolean = memoryConstrained

    override suspend fun switchModel(modelPath: String): Result<Unit> = switchModel(modelPath, 0)

    override fun isGenerating(): Boolean = generating.get()

    /** Memory counts as constrained when the system reports low memory. */
    override suspend fun checkAndCacheMemoryConstraint() {
        val info = android.app.ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).getMemoryInfo(info)
        memoryConstrained = info.lowMemory
        checkAndCacheMemoryConstraint(memoryConstrained)
    }

    override val thermalThrottleFlow: Flow<ThermalThrottle> = callbackFlow {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val listener = PowerManager.OnThermalStatusChangedListener { trySend(throttleOf(it)) }
        trySend(throttleOf(power.currentThermalStatus))
        power.addThermalStatusListener(context.mainExecutor, listener)
        awaitClose { power.removeThermalStatusListener(listener) }
    }.distinctUntilChanged()

    override fun beginInference() {
        interactive.incrementAndGet()
    }

    override fun endInference() {
        interactive.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    override fun useConservativeThreads() {
        nThreadsHint = CONSERVATIVE_THREADS
    }

    /** Loads [modelPath] once no other load runs; [extraFreeBytes] is reported with the load. */
    private suspend fun loadModel(modelPath: String, systemPrompt: String?, extraFreeBytes: Long): Result<Unit> =
        loadLock.withLock {
            Log.d(TAG, "Loading ${File(modelPath).name} (extra free bytes asked: $extraFreeBytes)")
            unloadWhenLoaded = false
            loadModelTracked(modelPath, systemPrompt ?: "", File(modelPath))
        }

    private suspend fun unloadAfterLoad(): Result<Unit> {
        unloadWhenLoaded = false
        cleanup()
        return Result.success(Unit)
    }

    /** [lead] and a blank line before [text]; [text] alone when [lead] is blank. */
    private fun buildPrompt(text: String, grammar: OutputGrammar?, lead: String): String =
        if (lead.isBlank()) text else "$lead\n\n$text"

    private fun describe(grammar: OutputGrammar?): String = when (grammar) {
        null -> "none"
        is OutputGrammar.JsonSchema -> "json-schema(${grammar.schema.length} chars)"
        is OutputGrammar.Gbnf -> "gbnf(${grammar.text.length} chars)"
    }

    /** First 12 hex digits of the SHA-256 of the system prompt, prompt and grammar. */
    private fun promptHash(system: String, prompt: String, grammar: OutputGrammar?): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$system\u0000$prompt\u0000$grammar".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(12)

    private fun throttleOf(status: Int): ThermalThrottle = when {
        status >= PowerManager.THERMAL_STATUS_SEVERE -> ThermalThrottle.Reduced(0.5f)
        status >= PowerManager.THERMAL_STATUS_MODERATE -> ThermalThrottle.Reduced(0.75f)
        else -> ThermalThrottle.Normal
    }

    /**
     * Persists whether a memory constraint was detected, through the settings repository.
     */
    private suspend fun checkAndCacheMemoryConstraint(constrained: Boolean) {
        settingsRepository.setMemoryConstrainedDetected(constrained)
    }

    /**
     * Hands the new value to settings to lower the conservative-threads character threshold.
     */
    override suspend fun recordConstrainedInference(inputChars: Int) {
        settingsRepository.lowerConservativeThreadsCharThreshold(inputChars)
    }

    /**
     * Loads a model, recording memory lines around the load.
     * Unloads right after a successful load when unloadWhenLoaded is set.
     */
    private suspend fun loadModelTracked(
        modelPath: String,
        systemPrompt: String,
        file: File
    ): Result<Unit> {
        val token = memoryLines.begin()
        val result = llmDataSource.loadModel(modelPath, systemPrompt, nThreadsHint)
        // Memory lines are closed after every load attempt, and failures are flagged.
        memoryLines.end(
            token,
            ModelMemoryLines.Event.LOAD,
            file.name,
            result.isFailure,
            llmDataSource.getLoadSettings()
        )
        if (result.isSuccess) {
            loadedModelPath = modelPath
            // The first answer after a fresh load waits on the answer floor.
            firstAnswerOf = file.name
        }
        // loadedModelPath and firstAnswerOf stay set, and the caller receives the unload result
        // instead of the load result.
        if (result.isSuccess && unloadWhenLoaded) {
            return unloadAfterLoad()
        }
        return result
    }

    /**
     * Switches the loaded model, logging how long the switch took.
     * Restores the previous model path when the switch does not succeed.
     */
    override suspend fun switchModel(
        modelPath: String,
        extraFreeBytes: Long
    ): Result<Unit> {
        val n = File(modelPath).name
        val prev = lastModelPath
        // Set before loading, and rolled back in finally if the load fails or throws.
        lastModelPath = modelPath
        var ok = false
        return try {
            val start = SystemClock.elapsedRealtime()
            // A negative extra byte count is clamped to zero, so -512 becomes 0.
            val result = loadModel(modelPath, lastSystemPrompt, extraFreeBytes.coerceAtLeast(0))
            ok = result.isSuccess
            if (ok) {
                // Only written on success, so a failed switch leaves it unchanged.
                switchedModelPath = modelPath
                val ms = SystemClock.elapsedRealtime() - start
                Log.i("LlmRepositoryImpl", "Switched to $n in $ms ms")
                PerfLogger.logSnapshot(context, "model-switched")
            } else {
                Log.w("LlmRepositoryImpl", "Could not switch to $n: ${result.exceptionOrNull()}")
            }
            result
        } finally {
            if (!ok) lastModelPath = prev
        }
    }

    /**
     * Streams tokens while counting them internally; token counting is an observational side-effect
     * of streaming, not a prerequisite for it.
     *
     * @param systemPrompt System prompt. When null, reuses the last known prompt.
     * @param text Article text.
     * @param grammar Output grammar.
     * @param lead Lead text handed to the prompt builder; pass "" for none.
     * @param maxTokens Token budget for the output.
     * @param collector Downstream collector that receives emitted tokens.
     */
    private suspend fun streamInsight(
        systemPrompt: String?,
        text: String,
        grammar: OutputGrammar?,
        lead: String,
        maxTokens: Int,
        collector: FlowCollector<String>
    ) {
        // A non-null prompt replaces the remembered one. Null keeps the last prompt, and an empty
        // string is sent if none was ever set.
        systemPrompt?.let { lastSystemPrompt = it }
        // After a fresh load, the first request waits on the answer floor for that model once.
        firstAnswerOf?.let { slot -> answerFloor.await(slot); firstAnswerOf = null }
        // Update system prompt before sending
        llmDataSource.updateSystemPrompt(lastSystemPrompt ?: "")

        // Apply the current sampling profile before inference.
        val sampling = currentSampling()
        // Sampling is read and applied on every request, so a profile change applies to the next call.
        llmDataSource.useSampling(sampling)

        val fullPrompt = buildPrompt(text, grammar, lead)
        // Estimate input tokens so it's clear how much context is being used
        val estimatedInputTokens = text.length / 4
        val threadsDesc = if (nThreadsHint > 0) "$nThreadsHint (conservative)" else "auto"
        // Prompt-hash line. The hash covers the full prompt AS COMPOSED at send
        // time — this is the send site, so it cannot drift from what was shipped.
        val promptHashSuffix = if (promptHashes) " promptHash=${promptHash(lastSystemPrompt ?: "", fullPrompt, grammar)}" else ""
        Log.d("LlmRepositoryImpl", "=== LLM INFERENCE === threads=$threadsDesc inputChars=${text.length} systemPromptChars=${lastSystemPrompt?.length ?: 0} userPromptChars=${fullPrompt.length} grammar=${describe(grammar)} sampling=${sampling.describe()}$promptHashSuffix")
        // Assumes about four characters per token. For example, a 2,000-character article logs about
        // 500 input tokens.
        Log.d("LlmRepositoryImpl", "Tokens: ~$estimatedInputTokens input + $maxTokens output budget")

        // Snapshot at LLM start; only runs when perf snapshots are on.
        val batteryBefore = if (perfSnapshots) PerfLogger.getBatteryPct(context) else 0
        if (perfSnapshots) PerfLogger.logSnapshot(context, "llm-start")
        val startedMs = System.currentTimeMillis()
        // This counter is shared with the wrapping collector and read only after collect returns.
        val tokenCount = Ref.IntRef()

        // If the stream throws, the perf logging below is skipped.
        llmDataSource.sendPrompt(fullPrompt, maxTokens, grammar)
            .collect(TokenCountingCollector(tokenCount, collector))
        // Wall time covers the whole stream, including time spent in the downstream collector.
        val wallMs = System.currentTimeMillis() - startedMs
        // When snapshots are off, batteryBefore holds 0 and is never used.
        if (perfSnapshots) {
            PerfLogger.logInference(
                context,
                wallMs,
                tokenCount.element,
                batteryBefore,
                PerfLogger.getBatteryPct(context)
            )
        }
    }

    private companion object {
        const val TAG = "LlmRepositoryImpl"
        /** About 2,000 tokens at four characters per token. */
        const val LARGE_CONTEXT_CHARS = 8_000
        const val CONSERVATIVE_THREADS = 2
    }
}
