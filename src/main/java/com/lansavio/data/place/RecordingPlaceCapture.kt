package com.lansavio.data.place

import android.util.Log
import com.lansavio.domain.place.Gazetteer
import com.lansavio.domain.place.LocationSource
import com.lansavio.domain.place.PhoneCountry
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.place.SaveRecordingPlaceUseCase
import com.lansavio.domain.usecase.place.TakeLocationFixUseCase
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads and saves the place of a recording when it starts. The read is launched in the
 * background and never waited on. At most one read runs per session; the running reads are
 * kept keyed by the session so that a discarded recording can cancel its own.
 */
@Singleton
class RecordingPlaceCapture(
    private val locationSource: LocationSource,
    private val saveRecordingPlace: suspend (String, Long) -> SaveRecordingPlaceUseCase.Outcome,
    private val info: (String, Throwable?) -> Unit,
    private val warn: (String, Throwable?) -> Unit,
) {
    /** Injected form: builds the use case from its dependencies and logs to Logcat. */
    @Inject
    constructor(
        locationSource: LocationSource,
        gazetteer: Gazetteer,
        transcriptionRepository: TranscriptionRepository,
        phoneCountry: PhoneCountry,
    ) : this(
        locationSource,
        SaveRecordingPlaceUseCase(
            takeLocationFix = TakeLocationFixUseCase(locationSource),
            gazetteer = gazetteer,
            transcriptionRepository = transcriptionRepository,
            phoneCountry = phoneCountry,
        )::invoke,
        { message, error -> Log.i(TAG, message, error) },
        { message, error -> Log.w(TAG, message, error) },
    )

    /**
     * The supervisor keeps one failed read from cancelling reads for other sessions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val inFlight = mutableMapOf<String, Job>()

    private val _reading = MutableStateFlow(false)

    /** True while a place is being read for a recording. */
    val reading: StateFlow<Boolean> = _reading.asStateFlow()

    /**
     * Starts reading the place of a recording, unless [savePlace] is off, location is not
     * allowed, or a read for [sessionId] is already running.
     */
    fun onRecordingStarted(sessionId: String, savePlace: Boolean) {
        if (!savePlace) return
        if (!locationSource.isAllowed()) return
        // Taken before launching, so the logged wait also covers the time spent waiting to be
        // scheduled.
        val now = locationSource.elapsedRealtimeNanos()
        val job: Job
        synchronized(inFlight) {
            if (sessionId in inFlight) return
            // Lit only for a read that is actually launched.
            _reading.value = true
            // Lazy start keeps the body from running before its map entry and completion handler
            // exist, so the removal in the handler always comes after the insertion.
            job =
                scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        val outcome = saveRecordingPlace(sessionId, now)
                        log(sessionId, outcome, now)
                    } catch (cancelled: CancellationException) {
                        // Cancellation from a discarded recording is rethrown so that it ends the
                        // job instead of being logged as a failure.
                        throw cancelled
                    } catch (failure: Exception) {
                        // Any other failure only costs this recording its place.
                        warn("The place of recording $sessionId was not read", failure)
                    }
                }
            inFlight[sessionId] = job
        }
        job.invokeOnCompletion {
            // The flag is recomputed from the map, so it stays true while reads for other sessions
            // are still running.
            synchronized(inFlight) {
                inFlight.remove(sessionId)
                _reading.value = inFlight.isNotEmpty()
            }
        }
        // Started only once the completion handler is attached.
        job.start()
    }

    /** Cancels the pending read of the session's place, if there is one. */
    fun onRecordingDiscarded(sessionId: String) {
        // Only the lookup is locked; the entry is removed by the completion handler, not here, and
        // nothing is logged when no read is running.
        val job = synchronized(inFlight) { inFlight[sessionId] } ?: return
        job.cancel()
        info("Recording $sessionId was discarded, its place is not read", null)
    }

    /**
     * Logs how the read for [sessionId] ended, with the time waited since [asked]. The
     * accuracy is rounded to whole metres.
     */
    private fun log(
        sessionId: String,
        outcome: SaveRecordingPlaceUseCase.Outcome,
        asked: Long,
    ) {
        // Nanoseconds to milliseconds, e.g. 2_500_000_000 ns gives 2500 ms.
        val waited = (locationSource.elapsedRealtimeNanos() - asked) / 1_000_000
        when (outcome) {
            is SaveRecordingPlaceUseCase.Outcome.Saved -> {
                val step = outcome.step
                // For example, 12.6 gives "13 m", and a missing accuracy gives "unknown".
                val accuracy = outcome.accuracyMeters?.let { "${it.roundToInt()} m" } ?: "unknown"
                val named = outcome.named
                info(
                    "Place of recording $sessionId saved after $waited ms from $step, accuracy $accuracy, named=$named",
                    outcome.listFailure,
                )
            }

            is SaveRecordingPlaceUseCase.Outcome.Gone ->
                info("Recording $sessionId is gone, no place stored", null)

            is SaveRecordingPlaceUseCase.Outcome.Kept ->
                info("Recording $sessionId keeps the place it has", null)

            is SaveRecordingPlaceUseCase.Outcome.NoFix ->
                info("No position for recording $sessionId, gave up after $waited ms", null)

            is SaveRecordingPlaceUseCase.Outcome.NotSaved ->
                warn("Place of recording $sessionId not saved", outcome.cause)
        }
    }

    private companion object {
        const val TAG = "LansavioPlace"
    }
}
