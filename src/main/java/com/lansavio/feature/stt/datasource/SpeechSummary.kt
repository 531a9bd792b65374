/*
 * Builds one log line for a speech run by pulling values from the model, VAD parameters, input
 * report, capture setup, level, decode speed, library and end, with unknown values shown as "?" or
 * "none".
 */
package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.VadParameters
import java.util.Locale

/**
 * A null level prints "none"; otherwise one decimal, so -23.46 becomes "-23.5dBFS".
 */
private fun dbfs(value: Double?): String = value?.let { String.format(Locale.ROOT, "%.1fdBFS", it) } ?: "none"

// One log line describing a speech run.
fun speechSummary(
    model: String,
    vad: VadParameters,
    input: String,
    report: InputReport,
    setup: CaptureSetup,
    level: SpeechLevel,
    speed: DecodeSpeed,
    library: String,
    end: RunEnd,
): String {
    // The median real-time factor gets three decimals, or "none" when there is no median.
    val rtf = speed.median()?.let { String.format(Locale.ROOT, "%.3f", it) } ?: "none"
    // Null means the effects are unknown ("?"); any empty list matches by equality and prints
    // "none"; otherwise names are sorted and joined, so [b, a] gives "a+b".
    val effects = when (val types = report.effects) {
        null -> "?"
        emptyList<String>() -> "none"
        else -> types.sorted().joinToString("+")
    }

    // Locale.ROOT keeps "." as the decimal mark on any device locale; speechLevel is the 50th
    // percentile.
    return String.format(
        Locale.ROOT,
        "Speech summary: model=%s vad=%s threshold=%.2f minSilence=%.2fs maxSpeech=%.1fs mic=%s effects=%s mics=%s device=%s fold=%s gain=%s speechLevel=%s p90=%s finals=%d lost=%d medianRtf=%s cpus=%s sherpa-onnx=%s ended=%s",
        model,
        vad.profile,
        vad.threshold,
        vad.minSilenceDuration,
        vad.maxSpeechDuration,
        input,
        effects,
        report.microphones?.toString() ?: "?",
        setup.device,
        setup.fold,
        setup.gain,
        dbfs(level.percentile(50)),
        dbfs(level.percentile(90)),
        speed.count,
        speed.lost,
        rtf,
        speed.cpus(),
        library,
        end.label,
    )
}
