package com.lansavio.feature.stt.datasource

import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Scales chunks by a smoothed level, so quiet speakers and live mic gain changes reach the model at
 * a steady level. The machinery is identical for every level:
 *
 * - [MicSwitches.Gain.Fixed]: one level, held constant.
 * - [MicSwitches.Gain.Auto]: the level rides what is heard — see below.
 * - clipping is stopped before it happens, not after.
 */
internal class CaptureGain(
    private val setting: MicSwitches.Gain,
    private val log: (String) -> Unit = {},
    private val sampleRate: Int = 16_000,
) {
    // At the default rate, 2.0 s × 16000 gives 32000 samples.
    private val windowSamples = (sampleRate * FLOOR_WINDOW_S).toLong()
    private var clock = 0L
    private val recent = ArrayDeque<Heard>()
    private val rises = ArrayDeque<Rise>()
    private var gainDb: Double? = null

    /** Applied boosts in tenths of a dB, from 0 to 30 dB. */
    private val applied = IntArray(30 * STEPS_PER_DB + 1)
    private var speechChunks = 0
    private var loggedDb = 0.0

    fun apply(chunk: FloatArray): FloatArray {
        if (setting == MicSwitches.Gain.Off || chunk.isEmpty()) return chunk
        // A manual level is held whatever the chunk says; only Auto reads it.
        val kind = if (setting == MicSwitches.Gain.Auto) automatic(levelDbfs(chunk), chunk.size) else Kind.NOISE
        val wanted = when (setting) {
            is MicSwitches.Gain.Fixed -> setting.db
            // Until speech sets a level, Auto applies no boost.
            MicSwitches.Gain.Auto -> gainDb ?: 0.0
            MicSwitches.Gain.Off -> 0.0
        }
        // Wanting more is never a reason to clip.
        val db = wanted.coerceAtMost(headroomDb(chunk)).coerceAtLeast(0.0)
        when (kind) {
            // Only audio that is known to be speech is averaged into the distribution.
            Kind.SPEECH -> record(db)
            // The last rise is the one automatic just added in this same call.
            Kind.RISE -> rises.last().applied = db
            Kind.NOISE -> {}
        }
        if (db <= 0.0) return chunk
        val factor = 10.0.pow(db / 20).toFloat()
        // The clamp keeps every sample within [-1, 1].
        return FloatArray(chunk.size) { (chunk[it] * factor).coerceIn(-1f, 1f) }
    }

    /**
     * The level actually applied. Auto is shown as the median and the highest of where it landed, so
     * the log shows what it did rather than only the last value.
     */
    fun describe(): String = when (setting) {
        MicSwitches.Gain.Off, is MicSwitches.Gain.Fixed -> MicSwitches.gainText(setting)
        MicSwitches.Gain.Auto -> {
            val median = percentile(50)
            val max = percentile(100)
            if (median == null || max == null) {
                "auto(none)"
            } else {
                "auto(%+.1f/%+.1fdB)".format(Locale.ROOT, median, max)
            }
        }
    }

    private fun automatic(level: Double, samples: Int): Kind {
        clock += samples
        // Near-digital-silence says nothing about the room, however long it lasts.
        if (level >= DIGITAL_SILENCE_DBFS) {
            recent.addLast(Heard(clock, level))
            // The deque cannot be empty here, because a chunk was just added.
            while (clock - recent.first().end >= windowSamples) recent.removeFirst()
            // It may invalidate an earlier raise, so it has to retroact: a raise only commits
            // to audio that was actually audible.
            rises.forEach { it.quietestAfter = minOf(it.quietestAfter, level) }
        }
        settleRises()
        // This is null only while everything heard has been digital silence.
        val floor = floorDbfs() ?: return Kind.NOISE
        // A level close to the floor is not known to be speech, so it is not averaged and it
        // does not move the boost.
        if (level <= MIN_SPEECH_DBFS || level < floor + SPEECH_OVER_FLOOR_DB) return Kind.NOISE

        // For example, speech at -40 dBFS wants +14 dB, and speech at -20 dBFS wants 0.
        val desired = (TARGET_DBFS - level).coerceIn(0.0, 30.0)
        // Lowering applies immediately.
        if (gainDb == null || desired < gainDb!!) {
            moveTo(desired, level)
            return Kind.SPEECH
        }
        // Raising waits until the window has passed; what was then actually applied is recorded
        // with the rise.
        rises.addLast(Rise(clock, level, desired, samples.toDouble() / sampleRate))
        return Kind.RISE
    }

    /**
     * A raise is committed once its window has passed, and only if something at least
     * [SPEECH_OVER_FLOOR_DB] quieter was heard after it.
     */
    private fun settleRises() {
        while (rises.isNotEmpty() && clock - rises.first().end >= windowSamples) {
            val rise = rises.removeFirst()
            // The rise is dropped unless audible audio at least 9 dB quieter followed, which shows
            // a floor below it.
            if (rise.level < rise.quietestAfter + SPEECH_OVER_FLOOR_DB) continue
            // The raise is committed to, and what it is recorded at is what was applied.
            record(rise.applied)
            // Never lower here. The raise starts from the current boost, not from its own, and
            // grows by at most RELEASE_DB_PER_S over the rise's duration.
            val before = gainDb ?: 0.0
            // The ceiling is limited by the rise's own duration. For example, a 320-sample chunk
            // (0.02 s) adds at most 0.06 dB.
            val ceiling = minOf(rise.desired, before + rise.seconds * RELEASE_DB_PER_S)
            moveTo(maxOf(before, ceiling), rise.level)
        }
    }

    /**
     * The second-quietest level heard recently, so a lone quiet chunk does not set the floor.
     */
    private fun floorDbfs(): Double? = when (recent.size) {
        0 -> null
        1 -> recent[0].level
        else -> recent.sortedBy { it.level }[1].level
    }

    private fun moveTo(db: Double, level: Double) {
        gainDb = db
        // The log fires only after a 6 dB drift from the last logged value, which starts at 0.
        if (kotlin.math.abs(db - loggedDb) >= LOGGED_STEP_DB) {
            loggedDb = db
            log("Capture gain now %+.1f dB (speech at %.1f dBFS)".format(Locale.ROOT, db, level))
        }
    }

    /** PEAK_LIMIT must hold even in the first milliseconds. */
    private fun headroomDb(chunk: FloatArray): Double {
        val peak = chunk.maxOf { kotlin.math.abs(it) }
        // For example, a peak of 0.49 allows 20·log10(2) ≈ +6.0 dB. All-zero chunks impose no
        // limit.
        return if (peak <= 0f) Double.MAX_VALUE else 20 * log10((PEAK_LIMIT / peak).toDouble())
    }

    private fun record(db: Double) {
        // This rounds to the nearest tenth, so 12.46 dB lands in bucket 125. Values above 30 dB
        // count in the last bucket.
        applied[floor(STEPS_PER_DB * db + 0.5).toInt().coerceIn(0, applied.lastIndex)]++
        speechChunks++
    }

    private fun percentile(p: Int): Double? {
        if (speechChunks == 0) return null
        // This is the ceiling of p% of speech chunks. For example, 7 chunks at p=50 gives
        // (350+99)/100 = 4, the fourth-lowest.
        val target = (speechChunks.toLong() * p + 99) / 100
        var seen = 0L
        return applied.indexOfFirst { count ->
            seen += count
            seen >= target
        } / 10.0
    }

    private class Heard(val end: Long, val level: Double)

    private enum class Kind { NOISE, SPEECH, RISE }

    private class Rise(
        val end: Long,
        val level: Double,
        val desired: Double,
        val seconds: Double,
    ) {
        var applied = 0.0

        /** The quietest heard after it; the raise stands only if that was far enough below it. */
        var quietestAfter = Double.POSITIVE_INFINITY
    }

    companion object {
        const val PEAK_LIMIT = 0.98f

        const val TARGET_DBFS = -26.0
        const val FLOOR_WINDOW_S = 2.0
        const val DIGITAL_SILENCE_DBFS = -100.0
        const val MIN_SPEECH_DBFS = -80.0
        const val LOGGED_STEP_DB = 6.0

        /** How far above the noise floor a level must be to count as speech, in dB. */
        const val SPEECH_OVER_FLOOR_DB = 9.0

        /** The fastest the boost is ever raised, in dB per second of rising audio. */
        const val RELEASE_DB_PER_S = 3.0

        private const val STEPS_PER_DB = 10
    }
}
