package com.lansavio.data.repository

import android.util.Log

import com.lansavio.data.util.PerfLogger
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.repository.currentSampling

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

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
private suspend fun LlmRepositoryImpl.streamInsight(
    systemPrompt: String?,
    text: String,
    grammar: OutputGrammar,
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
