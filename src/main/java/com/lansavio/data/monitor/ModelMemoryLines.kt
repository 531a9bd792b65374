package com.lansavio.data.monitor

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

/**
 * Memory lines logged around model loads and releases, as plain text.
 *
 * Each line reads MemAvailable, RssAnon, RssFile and PSI when a model enters or leaves memory,
 * and a second line reads them again ten seconds later. Nothing here evicts or plans anything;
 * it only reads and logs. Disabled, it reads nothing and runs nothing.
 */
class ModelMemoryLines internal constructor(
    private val enabled: Boolean,
    private val log: (String) -> Unit,
    private val read: () -> MemoryReading = ProcMemory::read,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val later: (delayMs: Long, block: () -> Unit) -> Unit = Later::run,
    private val every: (intervalMs: Long, block: () -> Unit) -> AutoCloseable = Later::every,
    private val rssAnonMb: () -> Long? = ProcMemory::rssAnonMb,
) {
    /** Which kind of transition a pair of lines describes. */
    enum class Event(internal val word: String) {
        /** A model being loaded into memory. */
        LOAD("load"),

        /** A model being removed from memory. */
        RELEASE("release"),
    }

    /**
     * What [begin] hands to [end]: the start time, the start reading and, when asked for, the
     * sampler of the RssAnon peak while the transition runs.
     */
    class Start internal constructor(
        internal val atMs: Long,
        internal val reading: MemoryReading,
        internal val peak: PeakRssAnon? = null,
    )

    /**
     * The highest RssAnon observed while a transition ran, sampled every [PEAK_SAMPLE_MS].
     *
     * Point readings at the start and the end miss a peak that is given back before the end;
     * this keeps the maximum seen in between.
     */
    internal class PeakRssAnon(first: Long?) {
        /**
         * NONE (-1) means nothing has been seen yet. It sits below any real megabyte figure, so
         * the first reading always replaces it.
         */
        private val most = AtomicLong(first ?: NONE)

        @Volatile
        private var sampling: AutoCloseable? = null

        internal fun sample(
            every: (Long, () -> Unit) -> AutoCloseable,
            rssAnonMb: () -> Long?,
        ) {
            // A reading can throw: a failed sample is skipped, and a scheduler that refuses
            // leaves the transition without a peak rather than failing it.
            sampling = try {
                every(PEAK_SAMPLE_MS) {
                    try {
                        saw(rssAnonMb())
                    } catch (e: RuntimeException) {
                    }
                }
            } catch (e: RuntimeException) {
                // With no handle, stop returns at once and highest reports only the start and end
                // readings.
                null
            }
        }

        internal fun stop() {
            // Clearing the handle makes a second stop a no-op. end calls stop twice, before its
            // read and again in finally.
            val handle = sampling ?: return
            sampling = null
            try {
                handle.close()
            } catch (e: Exception) {
            }
        }

        internal fun highest(last: Long?): Long? {
            // The end reading is folded in, so the peak is never below the final RssAnon.
            saw(last)
            // NONE maps back to null, so a transition where no RssAnon was ever read reports no
            // peak.
            return most.get().takeIf { it != NONE }
        }

        private fun saw(mb: Long?) {
            // AtomicLong.accumulateAndGet keeps the maximum without losing an update when a sample
            // and the closing reading arrive together.
            if (mb != null) most.accumulateAndGet(mb, ::maxOf)
        }

        private companion object {
            const val NONE: Long = -1
        }
    }

    /** The highest RssAnon seen during a transition, or null when none was read. */
    class Peak(val mb: Long?)

    /** What [released] freed and how the purge went. */
    class Released(
        val freedMb: Long?,
        val purge: Purge?,
        /** How long the purge took; zero when it was not timed. */
        val purgeMs: Long,
    )

    /**
     * Open a transition: read once and hand back a token.
     *
     * Disabled, it returns null and the matching [end] does nothing. [peak] asks for the RssAnon
     * highwater of the whole transition.
     */
    fun begin(peak: Boolean = false): Start? {
        if (!enabled) return null
        // A failed start read costs only the line: null lets the transition run unobserved.
        val reading = try {
            read()
        } catch (e: RuntimeException) {
            return null
        }
        /**
         * The start reading seeds the peak, so a transition shorter than PEAK_SAMPLE_MS still gets
         * one.
         */
        val sampled = if (peak) PeakRssAnon(reading.rssAnonMb).also { it.sample(every, rssAnonMb) } else null
        return Start(atMs = clock(), reading = reading, peak = sampled)
    }

    /**
     * Close a transition: log the line for it and, [AFTER_MS] later, a line with a second reading.
     *
     * [failed] marks a block that threw; [stopped] marks a load that was superseded, which wins
     * over [failed]. [settings], when given, is appended to the line.
     */
    fun end(start: Start?, event: Event, model: String, failed: Boolean = false, settings: String? = null, stopped: Boolean = false) =
        end(start, event, model, failed, settings, stopped, released = null)

    private fun end(
        start: Start?,
        event: Event,
        model: String,
        failed: Boolean,
        settings: String?,
        stopped: Boolean,
        released: Released?,
    ) {
        // A null start comes from a disabled begin. Nothing is read, logged or scheduled.
        if (start == null) return
        // However the body leaves, the sampler stops with it.
        try {
            // A read can throw: that costs the line, not the transition it observes.
            try {
                // Elapsed time is taken before stop and the end read, so their cost is not counted
                // in the line.
                val elapsedMs = clock() - start.atMs
                // Off before reading, so the peak is not sampled while the line is taken.
                start.peak?.stop()
                val finish = read()
                val peak = start.peak?.let { Peak(it.highest(finish.rssAnonMb)) }

                // In measured a superseded load leaves failed true as well, so stopped must be
                // tested first.
                val outcome = when {
                    stopped -> "stopped after"
                    failed -> "failed after"
                    else -> "took"
                }
                log(lineOf(event, model, elapsedMs, outcome, start.reading, finish, settings, peak = peak, released = released))

                later(AFTER_MS) {
                    try {
                        log(laterLineOf(event, model, read()))
                    } catch (e: RuntimeException) {
                        // This prefix matches the delayed line, so a failed delayed read can still
                        // be paired with its transition.
                        log("Memory: 10 s after the ${event.word} of $model: not read (${e.javaClass.simpleName})")
                    }
                }
            } catch (e: RuntimeException) {
                // This covers a failed read and a later() that refuses to schedule. Either way one
                // line still records the transition.
                log("Memory: ${event.word} of $model: not read (${e.javaClass.simpleName})")
            }
        } finally {
            // This runs even when an Error escapes the inner catch, so the sampler never outlives
            // its transition.
            start.peak?.stop()
        }
    }

    /**
     * Run [block] between [begin] and [end] and return its result unchanged.
     *
     * A [LoadSupersededException] is logged as stopped, any other throw as failed; both are
     * rethrown.
     */
    inline fun <T> measured(event: Event, model: String, peak: Boolean = false, block: () -> T): T {
        val start = begin(peak)
        // failed only turns false once block returns, so any throw, Errors included, is logged as
        // failed.
        var failed = true
        var stopped = false
        return try {
            block().also { failed = false }
        } catch (t: LoadSupersededException) {
            stopped = true
            throw t
        } finally {
            // Running in finally, the line is logged before the exception propagates to the
            // caller.
            end(start, event, model, failed = failed, stopped = stopped)
        }
    }

    /**
     * The release transition. A skipping plan is measured like any other block; a purging plan
     * also reads RssAnon after [free], runs the purge and times it, and the line reports both.
     */
    fun <T> released(model: String, plan: ReleasePurge.Plan, free: () -> T): T {
        // A skipping plan gets neither freedMb nor purge timing, only the plain release line.
        if (plan == ReleasePurge.Plan.Skip) return measured(Event.RELEASE, model, block = free)

        val start = begin()
        var failed = true
        val result: T
        val released: Released
        try {
            result = free()
            failed = false

            released = when (plan) {
                is ReleasePurge.Plan.Purging -> {
                    // These reads happen only when enabled. Disabled, the purge still runs, but
                    // nothing is read or timed.
                    val freedMb = start?.let { safeRssAnon() }
                    // When disabled, purgeMs stays 0 and the line is never built.
                    val purgeStarted = if (start != null) clock() else 0L
                    val purge = plan.purge(model)
                    Released(freedMb = freedMb, purge = purge,
                        purgeMs = if (start != null) clock() - purgeStarted else 0)
                }
                else -> Released(freedMb = null, purge = null, purgeMs = 0)
            }
        } catch (t: Throwable) {
            // On a throw the line carries no Released part, and the exception is rethrown
            // unchanged.
            end(start, Event.RELEASE, model, failed = failed, settings = null, stopped = false, released = null)
            throw t
        }
        end(start, Event.RELEASE, model, failed = failed, settings = null, stopped = false, released = released)
        return result
    }

    /** RssAnon, or null when it cannot be read. */
    private fun safeRssAnon(): Long? =
        try {
            rssAnonMb()
        } catch (e: RuntimeException) {
            null
        }

    companion object {
        /** The delay after which the memory is read again. */
        const val AFTER_MS = 10_000L

        /** Between samples of the RssAnon peak taken while a transition runs. */
        const val PEAK_SAMPLE_MS = 25L

        /** Logs nothing. */
        val OFF: ModelMemoryLines = ModelMemoryLines(enabled = false, log = {})

        /** Logs at info level under [tag], enabled only when the app is debuggable. */
        fun forApp(context: Context, tag: String): ModelMemoryLines =
            forFlags(context.applicationInfo.flags, log = { Log.i(tag, it) })

        /** Enabled when [appFlags] carries [ApplicationInfo.FLAG_DEBUGGABLE]. */
        fun forFlags(
            appFlags: Int,
            log: (String) -> Unit,
            read: () -> MemoryReading = ProcMemory::read,
            clock: () -> Long = { SystemClock.elapsedRealtime() },
            later: (Long, () -> Unit) -> Unit = Later::run,
            every: (Long, () -> Unit) -> AutoCloseable = Later::every,
            rssAnonMb: () -> Long? = ProcMemory::rssAnonMb,
        ): ModelMemoryLines = ModelMemoryLines(
            enabled = (appFlags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            log = log,
            read = read,
            clock = clock,
            later = later,
            every = every,
            rssAnonMb = rssAnonMb,
        )

        /** A megabyte figure as the line prints it, or "n/a" when it could not be read. */
        private fun mb(value: Long?): String = value?.let { "$it MB" } ?: "n/a"

        /** A value as the line prints it; "n/a" as above. */
        private fun number(value: Any?): String = value?.toString() ?: "n/a"

        /** The immediate line, built without side effects. */
        internal fun lineOf(
            event: Event,
            model: String,
            ms: Long,
            outcome: String,
            before: MemoryReading,
            after: MemoryReading,
            settings: String?,
            peak: Peak? = null,
            released: Released? = null,
        ): String = buildString {
            append("Memory: ${event.word} of $model $outcome $ms ms; ")
            append("MemAvailable ${mb(before.memAvailableMb)} before, ${mb(after.memAvailableMb)} after; ")
            // The before value has no unit, and the after value supplies it. For example, "RssAnon
            // 512 -> 700 MB".
            append("RssAnon ${number(before.rssAnonMb)} -> ")
            val purge = released?.purge
            // For a purge that took: "RssAnon 800 -> 310 MB freed -> 260 MB purged (call, 4 ms)".
            // Here 310 is read after free and 260 after the purge.
            when {
                // Not a release line.
                released == null -> append(mb(after.rssAnonMb))
                // Purging is switched off.
                purge == null -> append(
                    "${mb(after.rssAnonMb)} freed, not purged (debug.lansavio.mem.purge=off)")
                // The purge calls were made and none took.
                purge == Purge.NONE -> append(
                    "${mb(released.freedMb)} freed, not purged (neither M_PURGE_ALL nor M_PURGE took)")
                else -> append(
                    "${mb(released.freedMb)} freed -> ${mb(after.rssAnonMb)} purged " +
                        "(${purge.call}, ${released.purgeMs} ms)")
            }
            // The peak follows the RssAnon part. For example, "512 -> 700 MB (peak 910 MB),
            // RssFile ...".
            if (peak != null) append(" (peak ${mb(peak.mb)})")
            append(", ")
            append("RssFile ${number(before.rssFileMb)} -> ${mb(after.rssFileMb)}; ")
            // "PSI unreadable" appears only when neither reading had PSI. If just one did, the
            // other side prints as n/a.
            append(
                if (!before.psiReadable && !after.psiReadable) "PSI unreadable"
                else "PSI some avg10 ${number(before.psiSomeAvg10)} -> ${number(after.psiSomeAvg10)}, " +
                    "full avg10 ${number(before.psiFullAvg10)} -> ${number(after.psiFullAvg10)}",
            )
            // Settings always come last. The release paths never pass any.
            if (settings != null) append("; $settings")
        }

        /** The line logged ten seconds after the transition. */
        internal fun laterLineOf(event: Event, model: String, now: MemoryReading): String = buildString {
            append("Memory: 10 s after the ${event.word} of $model: ")
            append("MemAvailable ${mb(now.memAvailableMb)}; ")
            append("RssAnon ${mb(now.rssAnonMb)}, RssFile ${mb(now.rssFileMb)}; ")
            append(
                if (!now.psiReadable) "PSI unreadable"
                else "PSI some avg10 ${number(now.psiSomeAvg10)}, full avg10 ${number(now.psiFullAvg10)}",
            )
        }
    }
}
