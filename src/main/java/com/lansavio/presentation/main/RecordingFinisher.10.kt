package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.domain.reading.ReaderStatus
import com.lansavio.domain.repository.SettingsRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

@Singleton
class RecordingFinisher @Inject constructor(
    private val jobs: FinishingJobRepository,
    private val settingsRepository: SettingsRepository,
    private val reader: ReaderAvailability,
    private val log: FinisherLog,
) : FinishingQueue {

    /** Sessions whose finishing waits for the AI model or the reader, by session. */
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

    /**
     * Releases the held jobs whose wait is over and logs how many went on for
     * each kind of wait.
     */
    private suspend fun goOnWithWaitingIfModelIn() {
        val waiting = waitingForModel.value
        if (waiting.isEmpty()) return
        // Each check runs only when some session has that kind of wait, so an unneeded model or
        // reader query is skipped.
        val modelIn = waiting.values.any { !it.reader } && modelWaitOver()
        val readerIn = waiting.values.any { it.reader } && readerWaitOver()
        val over = waiting.filterValues { if (it.reader) readerIn else modelIn }
        if (over.isEmpty()) return
        // Removes only the released keys from the current map, so sessions added after the
        // snapshot stay waiting.
        waitingForModel.update { it - over.keys }
        // All waits over at once: release everything deferred, else only these sessions.
        if (over.size == waiting.size) {
            jobs.releaseDeferred()
        } else {
            over.keys.forEach { jobs.releaseDeferred(it) }
        }
        for (sessionId in over.keys)
            // Only sessions whose job still exists are held again.
            if (jobs.get(sessionId) != null) hold(sessionId)
        over.values.groupBy { it.reader }.forEach { (forReader, jobsOf) ->
            log.info(
                "Finishing goes on with ${jobsOf.size} that waited for " +
                    waitedFor(Waits(false, forReader)),
            )
        }
    }

    private fun waitedFor(waits: Waits): String = if (waits.reader) "the reader" else "the AI model"

    /**
     * The reader wait is over when the LLM is switched off or the reader is no
     * longer on its way; false when that cannot be told.
     */
    private suspend fun readerWaitOver(): Boolean = try {
        if (!settingsRepository.settings.first().llmEnabled) {
            true
        } else {
            reader.status() != ReaderStatus.ON_ITS_WAY
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.warn("Finishing could not tell whether the reader is in", e)
        // Returning false keeps the reader-waiting sessions held until a later check can tell.
        false
    }

    /**
     * False when nothing waits; the reader is asked only if no model wait is over.
     */
    private suspend fun aWaitIsOver(): Boolean {
        val waiting = waitingForModel.value.values
        if (waiting.any { !it.reader } && modelWaitOver()) return true
        return if (waiting.any { it.reader }) readerWaitOver() else false
    }
}
