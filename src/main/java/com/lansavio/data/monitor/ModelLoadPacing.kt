package com.lansavio.data.monitor

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

// Sleeps the caller's thread for [ns] nanoseconds; does nothing for a non-positive value.
fun sleepNanos(ns: Long) {
    // Splits the value for Thread.sleep, e.g. 1_500_000 ns sleeps 1 ms plus 500_000 ns.
    if (ns > 0) Thread.sleep(ns / 1_000_000, (ns % 1_000_000).toInt())
}

/**
 * Paces model loads for both the AI side ([AiModelLoadPacing]) and the speech side
 * ([SpeechModelLoadPacing]): a load's files are pre-read under a MB/s cap that backs off while free
 * memory is under the [MemoryFloor], room for a speech parse can be held ahead of it, and a
 * [ModelLoadGate] lets one load run at a time, with the recorder's load going ahead of the others.
 *
 * Every decision and wait is logged under the tag `LansavioLoads`.
 */
@Singleton
class ModelLoadPacing internal constructor(
    private val debuggable: Boolean,
    private val read: (String) -> String?,
    private val memory: () -> FreeMemory?,
    private val log: (String) -> Unit,
    private val warn: (String) -> Unit,
    private val clockNs: () -> Long = System::nanoTime,
    private val sleepNs: (Long) -> Unit = ::sleepNanos,
    private val preRead: PacedPreRead = PacedPreRead(),
    internal val gate: ModelLoadGate = ModelLoadGate(),
    private val room: ParseRoom = SharedMemoryRoom,
    val memoryFloor: MemoryFloor =
        MemoryFloor(debuggable, read, { MemoryFloor.Zoneinfo(null, "not read") }, 4096L, log, warn),
) : AiModelLoadPacing, SpeechModelLoadPacing {

    /**
     * Hilt's constructor: the app's `FLAG_DEBUGGABLE` decides whether debug properties apply,
     * [SystemProperty.read] reads them, [ProcMemory.freeMemory] reads free memory, and everything is
     * logged to logcat under tag `LansavioLoads`.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        read = SystemProperty::read,
        memory = ProcMemory::freeMemory,
        log = { Log.i(TAG, it) },
        warn = { Log.w(TAG, it) },
        memoryFloor = MemoryFloor.forApp(
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            { Log.i(TAG, it) },
            { Log.w(TAG, it) },
        ),
    )

    /**
     * Runs the recorder's [load] ahead of any other load. Under the speech pace, if there is one, its
     * [files] are pre-read first and room for a parse of [parseBytes] is made; a failed pre-read lets
     * the load go ahead unpaced. A [stop] seen before the load starts ends it with a
     * [LoadSupersededException].
     */
    override fun <T> recorderLoad(
        name: String,
        files: List<File>,
        parseBytes: Long,
        stop: () -> LoadStop?,
        load: () -> T,
    ): T {
        val pace = speechPace()
        // The floor is brought up before the gate is entered, and only when a speech pace exists.
        val still = if (pace != null) floorBegins() else true
        gate.holder?.let { log("Load gate: $name, the recorder's, goes ahead of $it") }
        return gate.recorder {
            val waits = MemoryWaits()
            if (pace != null) {
                try {
                    preRead(name, files.map { PacedPreRead.Part(it) }, pace.mbPerSecond, Reader.RECORDER, waits, still, stop)
                } catch (e: LoadSupersededException) {
                    throw e
                } catch (e: CancellationException) {
                    // java.util.concurrent.CancellationException is an IllegalStateException, so
                    // it has to be caught and rethrown before the Exception catch below. Otherwise
                    // a stop would be swallowed and the load would go ahead unpaced.
                    throw e
                } catch (e: Exception) {
                    warn("Pre-read of $name failed (${e.javaClass.simpleName}); the recorder's load goes ahead unpaced")
                } catch (e: OutOfMemoryError) {
                    warn("Pre-read of $name failed (${e.javaClass.simpleName}); the recorder's load goes ahead unpaced")
                }
            }
            // This shares the pre-read's waits, so a give-up during the pre-read (waits.gaveUp)
            // means no room is made.
            val held = pace?.let { roomFor(name, parseBytes, it.mbPerSecond, Reader.RECORDER, waits, still, stop) }
            // The room is given back before the load starts, whether or not it goes ahead.
            try {
                // This is the last stop check; a stop that arrives after it does not keep the load
                // from running.
                stop()?.let {
                    log("Load of $name not started, ${it.because}")
                    throw LoadSupersededException(supersededMessage(name, it), it)
                }
            } finally {
                held?.close()
            }
            load()
        }
    }

    /**
     * Runs a speech [load] other than the recorder's under the load gate. Under the speech pace, if
     * there is one, its [files] are pre-read first and room for a parse of [parseBytes] is made;
     * [cancelled] stops the pacing.
     */
    override fun <T> otherLoad(
        name: String,
        files: List<File>,
        parseBytes: Long,
        cancelled: () -> Boolean,
        load: () -> T,
    ): T {
        val pace = speechPace()
        // The gate is acquired outside the try, so it is released only if it was acquired.
        logWait(name, gate.acquire(name, cancelled))
        try {
            // This maps the cancelled flag to a LoadStop: ENDED when set, null otherwise.
            val stop = { cancelled().takeIf { it }?.let { LoadStop.ENDED } }
            val held = pace?.let {
                val waits = MemoryWaits()
                val still = floorBegins()
                preRead(name, files.map { file -> PacedPreRead.Part(file) }, it.mbPerSecond, Reader.LOAD, waits, still, stop)
                roomFor(name, parseBytes, it.mbPerSecond, Reader.LOAD, waits, still, stop)
            }
            // The room is held only while pacing and is given back just before the load runs.
            held?.close()
            return load()
        } finally {
            gate.release()
        }
    }

    /**
     * An AI load of [file]: its pre-read and its weight copy are paced, and the `MemoryFloor` is
     * brought up lazily on the first of them ([AiLoad.still]).
     */
    override fun aiLoad(file: File): PacedAiLoad = AiLoad(file)

    /**
     * Pre-reads [files] at [mbPerSecond] under the load gate, as a probe: a give-up under the floor
     * is reported in the [ProbeRead] rather than thrown.
     */
    suspend fun probe(name: String, files: List<File>, mbPerSecond: Int): ProbeRead {
        logWait(name, gate.acquireSuspending(name))
        try {
            return withContext(Dispatchers.IO) {
                // The job is captured here so the stop check, called from the blocking read, sees
                // a cancelled coroutine and ends the read.
                val job = coroutineContext.job
                val outcome = preRead(
                    name, files.map { PacedPreRead.Part(it) }, mbPerSecond, Reader.PROBE, MemoryWaits(),
                    floorBegins(), { if (job.isActive) null else LoadStop.ENDED },
                )
                // A probe never throws on a give-up; preRead returns the outcome for Reader.PROBE.
                ProbeRead(outcome.newBytes, outcome.totalBytes, outcome.gaveUp, memoryFloor.floorMb)
            }
        } finally {
            gate.release()
        }
    }

    // One MemoryWaits instance is shared by this load's pre-read and weight copy, so waits and a
    // give-up carry from one to the other.
    private inner class AiLoad(private val file: File) : PacedAiLoad {
        private val waits = MemoryWaits()

        // The floor is brought up on the first pre-read or weight copy that asks for it.
        private val still: Boolean by lazy { floorBegins() }

        /**
         * Holds the load gate across the pre-read of [readIn] (when [preReadMbPerSecond] is positive)
         * and [nativeLoad], so an AI load runs alone.
         */
        override suspend fun aroundNativeLoad(
            readIn: List<LongRange>,
            preReadMbPerSecond: Int,
            nativeLoad: suspend () -> Unit,
        ) {
            val logicalName = file.name
            logWait(logicalName, gate.acquireSuspending(logicalName))
            try {
                // A rate of zero or less skips the pre-read, but the native load still runs under
                // the gate.
                if (preReadMbPerSecond > 0) {
                    withContext(Dispatchers.IO) {
                        val job = coroutineContext.job
                        preRead(
                            logicalName, listOf(PacedPreRead.Part(file, readIn)), preReadMbPerSecond, Reader.LOAD,
                            waits, still, { if (job.isActive) null else LoadStop.ENDED }, strictStop = true,
                        )
                    }
                }
                nativeLoad()
            } finally {
                gate.release()
            }
        }

        override fun weightCopy(mbPerSecond: Int): WeightCopy =
            WeightCopyPace(
                name = file.name,
                mbPerSecond = mbPerSecond,
                pace = Pace(
                    mbPerSecond = mbPerSecond,
                    memory = memory,
                    mustYield = gate::recorderLoading,
                    clockNs = clockNs,
                    sleepNs = sleepNs,
                    waits = waits,
                    floor = memoryFloor,
                    still = still,
                    where = "the weight copy of ${file.name}",
                ),
                clockNs = clockNs,
                log = log,
                warn = warn,
            )
    }

    /**
     * Pre-reads [parts] at [mbPerSecond] on the [reader]'s terms. A stop seen during a recorder's
     * read ends its load with a [LoadSupersededException]; other readers get the cancellation as is.
     * A give-up under the floor stops a load with a [PacedLoadStoppedException], while the
     * recorder's load goes ahead and a probe reports it. With [strictStop], files that couldn't be
     * read stop the load too.
     */
    private fun preRead(
        logicalName: String,
        parts: List<PacedPreRead.Part>,
        mbPerSecond: Int,
        reader: Reader,
        waits: MemoryWaits,
        still: Boolean,
        stop: () -> LoadStop?,
        strictStop: Boolean = false,
    ): PacedPreRead.Outcome {
        // preRead.read only needs to know whether to stop, not why.
        val cancelled = { stop() != null }
        val startedAt = clockNs()
        val verb = if (reader == Reader.PROBE) "the probe of " else "the pre-read of "
        val paced = Pace(
            // The recorder's own read never yields; any other read yields while a recorder's load runs.
            mustYield = if (reader == Reader.RECORDER) ({ false }) else ({ gate.recorderLoading }),
            memory = memory, floor = memoryFloor, still = still, clockNs = clockNs,
            sleepNs = sleepNs, waits = waits, mbPerSecond = mbPerSecond, where = "$verb$logicalName",
        )
        val outcome = try {
            preRead.read(parts, paced, cancelled)
        } catch (superseded: CancellationException) {
            if (reader == Reader.RECORDER) {
                // stop() can be null when the cancellation came from elsewhere; that case is
                // reported as ENDED.
                val reason = stop() ?: LoadStop.ENDED
                val waitedMs = (clockNs() - startedAt) / NS_PER_MS
                // The logged total sums whole file lengths, even for parts that carry ranges.
                val read = parts.sumOf { it.file.length() }
                log("Pre-read of $logicalName stopped after $waitedMs ms, ${reason.because}: " +
                    "${mb(paced.takenBytes)} MB of ${mb(read)} MB read; $logicalName is not loaded")
                throw LoadSupersededException(supersededMessage(logicalName, reason), reason)
            }
            throw superseded
        }
        val ms = (clockNs() - startedAt) / NS_PER_MS
        // This strict check runs before the give-up check, so unreadable files stop a strict load
        // even when the read didn't give up.
        if (strictStop && outcome.unreadable.isNotEmpty()) {
            val list = outcome.unreadable.joinToString()
            warn("Pre-read of $logicalName: $list not read; the load is stopped")
            throw PacedLoadStoppedException("The load of $logicalName was stopped: $list couldn't be read in first")
        }
        // Without strictStop, unreadable files are left for the load to read itself.
        outcome.unreadable.forEach { warn("Pre-read of $logicalName: $it not read; the load reads it itself") }
        outcome.unseen.forEach { (name, reason) ->
            warn("Pre-read of $logicalName: ${name}'s cached pages can't be seen ($reason); all of it is read")
        }
        val inPlace = if (parts.any { it.ranges != null }) ", the tensors it reads in place" else ""
        val summary = "Pre-read of $logicalName$inPlace: ${mb(outcome.newBytes)} MB of ${mb(outcome.totalBytes)} MB read in " +
            "$ms ms at $mbPerSecond MB/s; ${paced.waitSummary()}, ${paced.yieldNs / NS_PER_MS} ms for the recorder's load"
        if (!outcome.gaveUp) {
            log(summary)
            return outcome
        }
        val then = when (reader) {
            Reader.RECORDER -> "the recorder's load goes ahead unpaced"
            Reader.PROBE -> "the probe stops"
            Reader.LOAD -> "the load is stopped"
        }
        warn(
            "Pre-read of $logicalName$inPlace gave up after $ms ms: MemFree under ${paced.floorMb} MB for " +
                "10 s; ${mb(outcome.newBytes)} MB of ${mb(outcome.totalBytes)} MB read; $then",
        )
        // Only a plain load throws here; the recorder's load and a probe get the outcome back with
        // gaveUp set.
        if (reader == Reader.LOAD) {
            throw PacedLoadStoppedException(
                "The load of $logicalName was stopped: MemFree stayed under ${paced.floorMb} MB " +
                    "for 10 s while its files were read in",
            )
        }
        return outcome
    }

    private fun speechPace(): LoadPace? = LoadPace.forSpeechLoad(debuggable, read, warn)

    /** Brings up the memory floor; if it can't be, waits end at its resume level or after 10 s. */
    private fun floorBegins(): Boolean =
        try {
            // begin() reports whether the floor is set; a RuntimeException counts as not set.
            memoryFloor.begin()
        } catch (e: RuntimeException) {
            warn("Memory floor not set up (${e.javaClass.simpleName}); waits end at " +
                "${memoryFloor.resumeMb} MB or after 10 s")
            false
        }

    /** Whether parse room is made: always in release builds, else unless [ROOM_PROPERTY] is `off`. */
    private fun roomOn(): Boolean {
        // Release builds ignore the property and always make room.
        if (!debuggable) return true
        // The value is trimmed and lowercased, so " OFF " turns room off. An unreadable or unknown
        // value warns and keeps room on.
        when (val text = read(ROOM_PROPERTY)?.trim()?.lowercase(Locale.ROOT)) {
            "", "on" -> return true
            "off" -> return false
            null -> warn("Ignoring $ROOM_PROPERTY: the property can't be read")
            else -> warn("Ignoring $ROOM_PROPERTY=$text: not on or off")
        }
        return true
    }

    /**
     * Holds room for a parse of [parseBytes], taken in 8 MB pieces at [mbPerSecond] until MemFree
     * plus the room covers what the parse needs above the floor. Returns null when no room is needed
     * or it can't be made. Other readers give the room back while a recorder's load runs and make it
     * again afterwards; a stop ends a recorder's load with a [LoadSupersededException], and a give-up
     * under the floor stops a load other than the recorder's.
     */
    private fun roomFor(
        name: String,
        parseBytes: Long,
        mbPerSecond: Int,
        reader: Reader,
        waits: MemoryWaits,
        still: Boolean,
        stop: () -> LoadStop?,
    ): ParseRoom.Held? {
        // No room is made for a parse size of zero or less, after an earlier give-up on the same
        // waits, or when room is off.
        if (parseBytes <= 0L || waits.gaveUp || !roomOn()) return null
        val need = ParseRoom.needFor(parseBytes)
        // The parse needs its room on top of the floor. For example, a need of 200 MB and a floor
        // of 300 MB give enough = 500 MB, so MemFree of 600 MB means no room is held.
        val enough = need + memoryFloor.floorMb * BYTES_PER_MB
        // A null reading means free memory is unknown, so room is made.
        val freeBefore = memory()?.freeMb
        if (freeBefore != null && freeBefore * BYTES_PER_MB >= enough) {
            log("Room for $name's parse: none held, MemFree $freeBefore MB is room enough for its ${mb(need)} MB")
            return null
        }
        val started = clockNs()
        // If the room can't be opened, the load goes ahead without it.
        var held = openRoom(name, need) ?: return null
        // One tally is shared across every Pace rebuilt below, so the logged summary covers all
        // waits, including those before the room was remade.
        val tally = WaitTally()

        fun pace(tally: WaitTally) = Pace(
            mbPerSecond = mbPerSecond, memory = memory, mustYield = { false }, clockNs = clockNs,
            sleepNs = sleepNs, waits = waits, floor = memoryFloor, still = still,
            where = "the room for $name's parse", tally = tally,
        )

        var paced = pace(tally)
        val cancelled = { stop() != null }
        var free = freeBefore
        try {
            while (held.bytes < need) {
                if (cancelled()) throw CancellationException("The room was given back")
                if (reader != Reader.RECORDER && gate.recorderLoading) {
                    // The room is given back while the recorder's load runs, and made again after it.
                    held.close()
                    while (gate.recorderLoading) {
                        if (cancelled()) throw CancellationException("The room was given back")
                        // Polls every 50 ms until the recorder's load ends.
                        sleepNs(50L * NS_PER_MS)
                    }
                    // The room is remade from zero bytes, so the full need is taken again.
                    held = openRoom(name, need) ?: return null
                    paced = pace(tally)
                    continue
                }
                paced.awaitTurn(cancelled)
                if (paced.gaveUp) break
                free = memory()?.freeMb
                // Stops early once the held room plus MemFree covers enough. With need 200, floor
                // 300, MemFree 450 MB and 56 MB held, 506 ≥ 500, so the loop ends.
                if (free != null && held.bytes + free * BYTES_PER_MB >= enough) break
                // Pieces are 8 MB with a smaller last piece; a 20 MB need is taken as 8, 8 and 4
                // MB.
                val piece = minOf(8L * BYTES_PER_MB, need - held.bytes)
                held.take(piece)
                paced.took(piece)
            }
        } catch (e: CancellationException) {
            held.close()
            // Other readers get the cancellation unchanged; their callers still release the gate
            // in their own finally.
            if (reader != Reader.RECORDER) throw e
            val why = stop() ?: LoadStop.ENDED
            log("Room for $name's parse given back after ${(clockNs() - started) / NS_PER_MS} ms, ${why.because}: " +
                "${mb(held.bytes)} MB of ${mb(need)} MB held; $name is not loaded")
            throw LoadSupersededException(supersededMessage(name, why), why)
        } catch (e: Exception) {
            held.close()
            warn("Room for $name's parse not made (${e.javaClass.simpleName}); its load goes ahead without it")
            return null
        } catch (e: OutOfMemoryError) {
            held.close()
            warn("Room for $name's parse not made (${e.javaClass.simpleName}); its load goes ahead without it")
            return null
        }
        val ms = (clockNs() - started) / NS_PER_MS
        // On a give-up the room is given back. The recorder's load still runs, while any other
        // load is stopped.
        if (paced.gaveUp) {
            held.close()
            val then = if (reader == Reader.RECORDER) "the recorder's load goes ahead unpaced" else "the load is stopped"
            warn("Room for $name's parse gave up after $ms ms: MemFree under ${paced.floorMb} MB for 10 s; " +
                "${mb(held.bytes)} MB of ${mb(need)} MB held; $then")
            if (reader != Reader.RECORDER) {
                throw PacedLoadStoppedException(
                    "The load of $name was stopped: MemFree stayed under ${paced.floorMb} MB " +
                        "for 10 s while room was made for it",
                )
            }
            return null
        }
        val before = freeBefore?.let { "$it MB" } ?: "n/a"
        // This is MemFree as last read plus the held room, in whole MB.
        val withRoom = free?.let { "${it + held.bytes / BYTES_PER_MB} MB" } ?: "n/a"
        log("Room for $name's parse: ${mb(held.bytes)} MB held in $ms ms at $mbPerSecond MB/s for its " +
            "${mb(need)} MB, MemFree $before before and $withRoom with the room; " +
            tally.summary(null, paced.floorMb, false))
        // The caller owns the held room and must close it.
        return held
    }

    private fun openRoom(name: String, need: Long): ParseRoom.Held? =
        try {
            room.open(need)
        } catch (e: Exception) {
            warn("Room for $name's parse not made (${e.javaClass.simpleName}); its load goes ahead without it")
            null
        } catch (e: OutOfMemoryError) {
            warn("Room for $name's parse not made (${e.javaClass.simpleName}); its load goes ahead without it")
            null
        }

    private fun logWait(name: String, waitedMs: Long) {
        if (waitedMs > 0L) log("Load gate: $name waited $waitedMs ms for another load")
    }

    /** Whose read is paced: the recorder's load, another load, or a probe. */
    private enum class Reader { RECORDER, LOAD, PROBE }

    companion object {
        /**
         * MB here is binary: 1 MB = 1,048,576 bytes.
         */
        private const val BYTES_PER_MB = 1_048_576L
        private const val NS_PER_MS = 1_000_000L

        /** In debuggable builds, `off` turns parse room off; empty or `on` keeps it. */
        const val ROOM_PROPERTY = "debug.lansavio.load.room"
        private const val TAG = "LansavioLoads"

        /** Whole MB of [bytes], rounded down. */
        private fun mb(bytes: Long): String = String.format(Locale.ROOT, "%d", bytes / BYTES_PER_MB)

        private fun supersededMessage(name: String, why: LoadStop): String =
            "The load of $name was stopped, ${why.because}"
    }
}
