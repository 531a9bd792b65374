package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingWake
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.ThermalThrottle
import com.lansavio.domain.monitor.DeviceMemory
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.NotEnoughMemoryException
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

@Singleton
class RecordingFinisher @Inject constructor(
    private val controller: LlmProcessingServiceController,
    private val wake: FinishingWake,
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val stt: SttRepository,
    private val llm: LlmRepository,
    private val memory: DeviceMemory,
    private val now: () -> Long,
    private val scope: CoroutineScope,
    private val log: FinisherLog,
    private val thermal: StateFlow<ThermalThrottle>,
) : FinishingQueue {

    @Volatile
    private var lastHandedOff: String? = null

    @Volatile
    private var lastStartAt: Long? = null

    private val underWakeJob = MutableStateFlow(false)

    /** True while the service is protected or a wake job runs. */
    private val keptAlive: Flow<Boolean> =
        combine(controller.protected, underWakeJob) { isProtected, underWake ->
            isProtected || underWake
        }

    /**
     * `&&` binds tighter than `||`, so OPENING and LISTENING count whatever the session. The
     * `besides` check applies only to a STARTING snapshot.
     */
    internal fun isOpening(
        state: CaptureState,
        capture: ActiveRecorder.Snapshot?,
        besides: String?,
    ): Boolean =
        state == CaptureState.OPENING || state == CaptureState.LISTENING ||
            capture != null &&
            capture.activity == ActiveRecorder.Activity.STARTING &&
            capture.sessionId != besides

    private suspend fun pauseWhileHot(sessionId: String) {
        if (!mustPause(sessionId, thermal.value, recorder.value)) return
        log.info("Finishing paused: phone hot")
        val since = now()
        combine(thermal, recorder) { mode, capture ->
            mustPause(sessionId, mode, capture)
        }.first { !it }
        log.info("Finishing goes on after a pause of ${now() - since} ms")
    }

    /**
     * A pause needs both Reduced throttling and another live capture that is not translating. With
     * no live capture, `null == false` is false, so there is no pause.
     */
    private fun mustPause(
        sessionId: String,
        mode: ThermalThrottle,
        capture: ActiveRecorder.Snapshot?,
    ): Boolean = mode is ThermalThrottle.Reduced &&
        liveCapture(capture, besides = sessionId)?.translation == false

    private fun translationLive(sessionId: String): Boolean =
        liveCapture(besides = sessionId)?.translation == true

    /**
     * Waits up to 5 s for the speech model to unload or for another capture to go live. If the
     * time runs out, finishing goes on anyway.
     */
    private suspend fun awaitSpeechModelFreed(sessionId: String) {
        if (over(sessionId, stt.liveModelLoaded.value, recorder.value)) return
        val since = now()
        val ended = withTimeoutOrNull(FreeSpeechModelTimeoutMs) {
            combine(stt.liveModelLoaded, recorder) { loaded, capture ->
                over(sessionId, loaded, capture)
            }.first { it }
        }
        val how = when {
            ended == null -> ", going on"
            liveCapture(besides = sessionId) != null -> ", a capture started"
            else -> ""
        }
        log.info("Finishing waited ${now() - since} ms for the speech model to be freed$how")
    }

    private fun over(
        sessionId: String,
        loaded: Boolean,
        capture: ActiveRecorder.Snapshot?,
    ): Boolean = !loaded || liveCapture(capture, besides = sessionId) != null

    private fun logModelWait(sessionId: String, wait: FinishRecordingUseCase.ModelWait, sinceStepMs: Long) {
        when (wait) {
            is FinishRecordingUseCase.ModelWait.Room -> log.info(
                "Finishing $sessionId: room for Gemma 4 E2B at try ${wait.tries}, " +
                    "after $sinceStepMs ms",
            )
            is FinishRecordingUseCase.ModelWait.Short -> log.info(
                "Finishing $sessionId: no room for Gemma 4 E2B with no capture live " +
                    "(${figures(wait.noRoom)}), trying again for up to 15 s",
            )
            is FinishRecordingUseCase.ModelWait.StillShort -> log.info(
                "Finishing $sessionId: still no room for Gemma 4 E2B " +
                    "after $sinceStepMs ms (${figures(wait.noRoom)}), the live model does the work",
            )
            FinishRecordingUseCase.ModelWait.CaptureStarted -> log.info(
                "Finishing $sessionId: a capture started while Gemma 4 E2B didn't fit, " +
                    "after $sinceStepMs ms",
            )
        }
    }

    /**
     * Integer division rounds down, so 1_572_864 bytes shows as 1 MB.
     */
    private fun figures(noRoom: NotEnoughMemoryException): String =
        "${noRoom.availableBytes / BytesPerMegabyte} MB available, " +
            "${noRoom.neededBytes / BytesPerMegabyte} MB needed"

    /**
     * The capture handed off last does not count as live while it is SAVING, so finishing a
     * session never waits on its own save.
     */
    private fun liveCapture(
        capture: ActiveRecorder.Snapshot? = recorder.value,
        besides: String? = null,
    ): ActiveRecorder.Snapshot? = capture?.takeIf {
        it.isLiveCapture(besides) && !(
            it.activity == ActiveRecorder.Activity.SAVING &&
                it.sessionId == lastHandedOff
            )
    }

    private fun keptAliveNow(): Boolean =
        controller.protected.value || underWakeJob.value

    private fun besideCapture(sessionId: String): String =
        if (liveCapture(besides = sessionId) == null || !llm.isModelInMemory()) {
            ""
        } else {
            // If reading memory fails, the whole function returns an empty suffix instead of
            // throwing.
            val available = try {
                memory.availableBytes()
            } catch (_: Exception) {
                return ""
            }
            ", beside a capture with a model in memory, " +
                "${available / BytesPerMegabyte} MB available"
        }

    /**
     * Returns at once if a keep-alive is already active. Otherwise it waits briefly for one, then
     * schedules a wake and suspends until a keep-alive appears. It never gives up.
     */
    private suspend fun awaitKeepAlive() {
        if (keptAliveNow()) return
        // Give a capture that just started some time to bring up its own keep-alive.
        val held = lastStartAt?.plus(KeptAliveHoldMs)?.minus(now())
            ?.coerceIn(0L, KeptAliveHoldMs)
            ?: KeptAliveNoStartMs
        // A null result means the hold ran out with no keep-alive, so the code goes on to schedule
        // a wake.
        if (held > 0L) when (withTimeoutOrNull(held) { keptAlive.first { it } }) {
            null -> Unit
            else -> return
        }
        // Checked again so no wake is scheduled if a keep-alive began just as the hold ended.
        if (keptAliveNow()) return
        wake.schedule()
        log.info("Finishing waits for a keep-alive")
        val since = now()
        keptAlive.first { it }
        log.info("Finishing keep-alive gained after ${now() - since} ms")
    }

    private companion object {
        const val FreeSpeechModelTimeoutMs = 5_000L

        const val KeptAliveHoldMs = 5_000L

        /** How long to wait for a keep-alive when no capture start is known. */
        const val KeptAliveNoStartMs = 1_000L

        /** Bytes in a megabyte. */
        const val BytesPerMegabyte = 1L shl 20
    }
}
