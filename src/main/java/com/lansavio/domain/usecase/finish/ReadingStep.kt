package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.SegmentReading
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.reading.ReadingRules
import com.lansavio.domain.repository.LineNotReadException
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.LoadedReader
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.repository.ReaderOutput
import com.lansavio.domain.repository.ReaderRepository
import com.lansavio.domain.repository.TranscriptionRepository
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Runs a session's transcription lines through the reader and stores a reading for each line it handles.
 *
 * It draws nothing: callers learn where the reading stands through `onLine` and `onStart`, and get an [Outcome]
 * with the [Counts] of the run when it ends.
 */
class ReadingStep(
    private val transcriptionRepository: TranscriptionRepository,
    internal val reader: ReaderRepository,
    private val llmRepository: LlmRepository,
    private val now: () -> Long = System::currentTimeMillis,
    // Nanosecond clock the run is timed with; see [msSince].
    private val clock: () -> Long = System::nanoTime,
) {
    /** Whether the reader runs on this phone. */
    suspend fun isOnPhone(): Boolean = reader.isOnPhone()

    /**
     * What the session's unread lines need: [Needs.NOTHING] when there are none, [Needs.NO_MODEL] when they are all
     * fragments, and [Needs.READER] otherwise.
     */
    suspend fun needs(sessionId: String): Needs {
        val unread = unread(sessionId)
        return when {
            unread.isEmpty() -> Needs.NOTHING
            unread.all { ReadingRules.isFragment(it.text) } -> Needs.NO_MODEL
            else -> Needs.READER
        }
    }

    /** Whether this session holds lines no reading has been stored for. */
    suspend fun hasNeverRead(sessionId: String): Boolean {
        val lines = linesOf(sessionId)
        val readings = transcriptionRepository.readingsOf(sessionId)
        return ReadableSegments.neverRead(lines, readings).isNotEmpty()
    }

    /**
     * Reads the session's unread lines. Lines that are all fragments are stored as empty readings without loading
     * the reader; otherwise the AI model is let go first, and the run stops with [Outcome.NotLoaded] if it stays in
     * memory.
     */
    suspend fun read(
        sessionId: String,
        onStart: (ReadingRun) -> Unit = {},
    ): Outcome {
        // The run is timed on the monotonic nanosecond clock, so a change to the wall clock during
        // a run cannot skew `ms`.
        val t0 = clock()
        var counts = Counts()

        val unread = unread(sessionId)
        // With nothing to read, the run returns at once with zero counts and no time recorded.
        if (unread.isEmpty()) return Outcome.Read(counts)
        counts = counts.copy(lines = unread.size)

        // Nothing but fragments: store an empty reading for each without loading the reader.
        if (unread.all { ReadingRules.isFragment(it.text) }) {
            for (segment in unread) counts = counts.plus(Verdict.FRAGMENT, keep(segment, text = "", meanLogProb = null))
            return Outcome.Read(counts.copy(ms = msSince(t0)))
        }

        // The AI model is freed before the reader loads. If it is still in memory, the run stops
        // here; its counts carry the number of lines but no verdicts.
        val thinkingFor = letAiModelGo()
        if (thinkingFor != null) return Outcome.NotLoaded(thinkingFor, counts)

        // Holds the id and text of lines already handled in this run. A line whose reading failed
        // to store still looks unread on the next check, and this set keeps it from being read again.
        val read = HashSet<Pair<String, String>>()
        val total = Ref.ObjectRef<Counts>().apply { element = counts }
        val ended = coroutineScope { stoppableBody(onStart) { readEnded(unread, total, read, sessionId) } }
        counts = total.element
        return ended.outcome(counts.copy(ms = msSince(t0)))
    }

    /**
     * Reads again every complete line that needs the reader, in windows of [window] lines, and reports each line
     * through [onLine].
     */
    suspend fun readAgain(
        sessionId: String,
        onLine: (LineRead) -> Unit,
        onStart: (ReadingRun) -> Unit = {},
        // At least 1, since chunked rejects a size below 1.
        window: Int = 1,
    ): Outcome {
        val t0 = clock()
        var counts = Counts()

        val windows = linesOf(sessionId)
            .filter { it.isComplete && ReadableSegments.needsReader(it.text) }
            .chunked(window.coerceAtLeast(1))
        if (windows.isEmpty()) return Outcome.Read(counts)
        counts = counts.copy(lines = windows.size)

        val thinkingFor = letAiModelGo()
        if (thinkingFor != null) return Outcome.NotLoaded(thinkingFor, counts)

        val total = Ref.ObjectRef<Counts>().apply { element = counts }
        val ended = coroutineScope { stoppableBody(onStart) { readAgainEnded(windows, total, onLine) } }
        counts = total.element
        return ended.outcome(counts.copy(ms = msSince(t0)))
    }

    /** The session's lines that still need reading, judged against the readings already stored. */
    internal suspend fun unread(sessionId: String): List<TranscriptionSegment> =
        ReadableSegments.unread(linesOf(sessionId), transcriptionRepository.readingsOf(sessionId))

    /**
     * Takes the flow's current value once. Sorting by start time makes lines read in spoken order.
     */
    private suspend fun linesOf(sessionId: String): List<TranscriptionSegment> =
        transcriptionRepository.getSegmentsBySession(sessionId).first().sortedBy { it.timestamp }

    /**
     * Frees the AI model if it is in memory. Returns [ReaderNotLoadedException.Why.AI_MODEL] when it is still there
     * after the cleanup, and null otherwise.
     */
    private suspend fun letAiModelGo(): ReaderNotLoadedException.Why? {
        // The check is repeated after cleanup because cleanup may leave the model in memory.
        if (llmRepository.isModelInMemory()) {
            llmRepository.cleanup()
            if (llmRepository.isModelInMemory()) return ReaderNotLoadedException.Why.AI_MODEL
        }
        return null
    }

    /**
     * Reads one line. Fragments are not sent to the reader; a line the reader refuses gets [Verdict.NOT_READ].
     */
    internal suspend fun readOne(loaded: LoadedReader, line: TranscriptionSegment): Pair<ReaderOutput?, Verdict> {
        // A fragment is judged before the reader is called, so the reader never sees it. Errors
        // other than LineNotReadException propagate and end the run as Failed.
        if (ReadingRules.isFragment(line.text)) return null to Verdict.FRAGMENT
        val out = try {
            loaded.read(line.text)
        } catch (_: LineNotReadException) {
            return null to Verdict.NOT_READ
        }
        return out to Verdict.of(ReadingRules.emptied(out))
    }

    /**
     * Stores a reading for [line], even when [text] is empty. Returns whether it was stored; a cancellation is
     * rethrown.
     */
    internal suspend fun keep(
        line: TranscriptionSegment,
        text: String,
        meanLogProb: Double?,
    ): Boolean {
        val reading = SegmentReading(
            segmentId = line.id,
            sessionId = line.sessionId,
            sourceSha256 = SegmentReading.sourceHashOf(line.text),
            text = text,
            model = reader.model.orEmpty(),
            score = meanLogProb?.takeIf { it.isFinite() },
            createdAt = now(),
        )
        val result = transcriptionRepository.saveReading(reading)
        val error = result.exceptionOrNull()
        // The save result may wrap a cancellation. Rethrowing it lets a stop end the run instead
        // of counting the line as not stored.
        if (error is CancellationException) throw error
        return result.isSuccess
    }

    /**
     * Runs [block] as a job the caller can stop through the [ReadingRun] handed to [onStart], and says how it ended.
     */
    private suspend fun stoppable(
        onStart: (ReadingRun) -> Unit,
        block: suspend () -> Unit,
    ): Ended = coroutineScope {
        // Written inside the child job and read only after join, so the value is final when it is
        // read.
        var ended: Ended = Ended.Done
        val job = launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation must pass through; catching it here would turn a stop into Failed.
                throw e
            } catch (e: ReaderNotLoadedException) {
                ended = Ended.Refused(e)
            } catch (e: Throwable) {
                ended = Ended.Failed(e)
            }
        }
        // The caller gets the handle before the run ends, possibly before the block starts.
        // Cancelling that early still ends the run as Stopped.
        onStart(ReadingRun { job.cancel() })
        job.join()
        // Every non-cancellation throwable is caught inside the job, so only a cancel of the job
        // marks it cancelled.
        if (job.isCancelled) Ended.Stopped else ended
    }

    /** Where a reading stands when a run returns. */
    sealed interface Outcome {
        val counts: Counts

        /** Every line was handled. */
        data class Read(override val counts: Counts) : Outcome
        /** The run was stopped. */
        data class Stopped(override val counts: Counts) : Outcome
        /** The reader could not be loaded, for [why]. */
        data class NotLoaded(val why: ReaderNotLoadedException.Why, override val counts: Counts) : Outcome
        /** Loading the reader was stopped. */
        data class LoadStopped(override val counts: Counts) : Outcome
        /** The run failed with [cause]. */
        data class Failed(val cause: Throwable, override val counts: Counts) : Outcome
    }

    /** How a stoppable run ended. */
    sealed interface Ended {
        data object Done : Ended
        data object Stopped : Ended
        data class Refused(val e: ReaderNotLoadedException) : Ended
        data object LoadStopped : Ended
        data class Failed(val e: Throwable) : Ended

        fun outcome(counts: Counts): Outcome = when (this) {
            Done -> Outcome.Read(counts)
            Stopped -> Outcome.Stopped(counts)
            is Refused -> Outcome.NotLoaded(e.why, counts)
            LoadStopped -> Outcome.LoadStopped(counts)
            is Failed -> Outcome.Failed(e, counts)
        }
    }

    /** What a session needs before its unread lines can be read. */
    enum class Needs {
        NOTHING, NO_MODEL, READER
    }

    /**
     * Integer division truncates; for example, 2_499_999_999 ns gives 2499 ms.
     */
    private fun msSince(started: Long) = (clock() - started) / NS_PER_MS

    /** One line read again, with the window it was read in. */
    data class LineRead(
        val segment: TranscriptionSegment,
        /** The reader's output, or null when the line was not read. */
        val output: ReaderOutput?,
        val verdict: Verdict,
        val window: List<TranscriptionSegment> = listOf(segment),
    )

    data class Counts(
        val lines: Int = 0,
        val kept: Int = 0,
        val fragments: Int = 0,
        val floor: Int = 0,
        val band: Int = 0,
        val repeats: Int = 0,
        val blank: Int = 0,
        val notRead: Int = 0,
        /** Lines whose reading could not be stored, whatever their verdict. */
        val notStored: Int = 0,
        val ms: Long = 0L,
    ) {
        /** Every line that ended without kept words. */
        val empty: Int get() = fragments + floor + band + repeats + blank + notRead

        /** All the counts as one log line. */
        fun line(): String {
            // For example: "read 5 lines in 120 ms, 3 kept, 2 empty (1 fragments, 1 under the
            // floor of -1.5, 0 outside the band, 0 repeating, 0 blank, 0 not read), 1 not stored".
            val withheld = if (notStored > 0) ", $notStored not stored" else ""
            return "read $lines lines in $ms ms, $kept kept, $empty empty (" +
                "$fragments fragments, $floor under the floor of -1.5, $band outside the band, " +
                "$repeats repeating, $blank blank, $notRead not read)$withheld"
        }

        internal fun plus(verdict: Verdict, stored: Boolean): Counts {
            val counted = when (verdict) {
                Verdict.KEPT -> copy(kept = kept + 1)
                Verdict.FRAGMENT -> copy(fragments = fragments + 1)
                Verdict.FLOOR -> copy(floor = floor + 1)
                Verdict.BAND -> copy(band = band + 1)
                Verdict.REPEATS -> copy(repeats = repeats + 1)
                Verdict.BLANK -> copy(blank = blank + 1)
                Verdict.NOT_READ -> copy(notRead = notRead + 1)
            }
            // A failed store adds to `notStored` on top of the verdict count, never instead of it.
            return if (stored) counted else counted.copy(notStored = notStored + 1)
        }
    }

    /** What became of a line. */
    enum class Verdict {
        KEPT, FRAGMENT, FLOOR, BAND, REPEATS, BLANK,

        /** The reader refused the line. */
        NOT_READ;

        companion object {
            /** Maps why a reading emptied to a verdict; no reason means the words were kept. */
            fun of(empty: ReadingRules.Empty?): Verdict = when (empty) {
                null -> KEPT
                ReadingRules.Empty.FRAGMENT -> FRAGMENT
                ReadingRules.Empty.FLOOR -> FLOOR
                ReadingRules.Empty.BAND -> BAND
                ReadingRules.Empty.REPEATS -> REPEATS
                ReadingRules.Empty.BLANK -> BLANK
            }
        }
    }

    private companion object {
        const val NS_PER_MS = 1_000_000L

        const val PASSES = 2
    }
}
