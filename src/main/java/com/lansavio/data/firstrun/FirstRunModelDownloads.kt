/*
 * Turns the shared download manager and its observable state into per-part first-run download
 * operations. Each method resolves the part through FirstRunModels, trying speech, then reader,
 * then AI model, and works on the matching track (speech, reader or LLM) of DownloadStateManager.
 * A track holds one model at a time, so a track's state counts for a part only while that track's
 * current model is the part's own. Commands go to AndroidDownloadManager.
 */
package com.lansavio.data.firstrun

import com.lansavio.data.service.AndroidDownloadManager
import com.lansavio.data.service.DownloadServiceRules
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.firstrun.FirstRunDownloads
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.model.DownloadProgress
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

@Singleton
class FirstRunModelDownloads @Inject constructor(
    private val manager: AndroidDownloadManager,
    private val states: DownloadStateManager,
    private val models: FirstRunModels
) : FirstRunDownloads {

    /**
     * Emits whenever any of the six state flows changes; the reader pair is folded into an inner
     * combine because the typed combine overloads stop at five flows.
     */
    override val changes: Flow<Unit> = combine(
        states.sttDownloadState, states.sttModel,
        states.llmDownloadState, states.llmVariant,
        combine(states.readerDownloadState, states.readerModel) { _, _ -> Unit }
    ) { _, _, _, _, _ -> Unit }

    override fun state(part: FirstRunPart): DownloadState {
        // Speech is tried before reader and AI, so a part with a speech model never reaches the
        // later branches; a track busy with a different model reports Idle for this part.
        models.speechModel(part)?.let { id ->
            return if (states.sttModel.value == id) states.sttDownloadState.value
            else DownloadState.Idle
        }
        models.readerModel(part)?.let { id ->
            return if (states.readerModel.value == id) states.readerDownloadState.value
            else DownloadState.Idle
        }
        val variant = models.aiModel(part)
        // A part that maps to no model at all also ends up Idle here.
        return if (variant != null && states.llmVariant.value == variant) states.llmDownloadState.value
        else DownloadState.Idle
    }

    /**
     * True only when this part's track is held by a different model that is running or paused for
     * recording; for example, MALAYALAM while the speech track runs PARAKEET_V3 gives true, and an
     * empty track (null model) never blocks.
     */
    override fun busyWithOther(part: FirstRunPart): Boolean {
        val speech = models.speechModel(part)
        val reader = models.readerModel(part)
        val (job, lockedToOther) = when {
            speech != null -> {
                states.sttDownloadState.value to states.sttModel.value.let {
                    it != null && it != speech
                }
            }
            reader != null -> {
                states.readerDownloadState.value to states.readerModel.value.let {
                    it != null && it != reader
                }
            }
            else -> {
                states.llmDownloadState.value to states.llmVariant.value.let {
                    // For a part without an AI model, aiModel(part) is null, so any variant on the
                    // LLM track counts as another one.
                    it != null && it != models.aiModel(part)
                }
            }
        }
        if (lockedToOther) {
            if (DownloadServiceRules.isRunning(job)) return true
            if ((job as? DownloadState.Paused)?.reason == PauseReason.RECORDING) return true
        }
        return false
    }

    override fun start(part: FirstRunPart) {
        // AI parts go through resumeLlmDownload; checkNotNull throws IllegalStateException for a
        // part with no model of any kind, and hold below does the same.
        models.speechModel(part)?.let { manager.startSttDownload(it); return }
        models.readerModel(part)?.let { manager.startReaderDownload(it); return }
        manager.resumeLlmDownload(checkNotNull(models.aiModel(part)))
    }

    override fun stop(part: FirstRunPart) {
        models.speechModel(part)?.let {
            // Cancels only while the track holds this part's model, so stopping one part never
            // cancels a download that belongs to another.
            if (states.sttModel.value == it) manager.cancelSttDownload()
            return
        }
        models.readerModel(part)?.let {
            if (states.readerModel.value == it) manager.cancelReaderDownload()
            return
        }
        if (states.llmVariant.value == models.aiModel(part)) manager.cancelLlmDownload()
    }

    override fun hold(part: FirstRunPart, reason: PauseReason, progress: DownloadProgress) {
        models.speechModel(part)?.let { manager.holdSttDownload(it, reason, progress); return }
        models.readerModel(part)?.let { manager.holdReaderDownload(it, reason, progress); return }
        manager.holdLlmDownload(checkNotNull(models.aiModel(part)), reason, progress)
    }

    /**
     * These two pass straight through to the manager and take no part.
     */
    override fun holdForRecording(busy: Boolean) = manager.holdForRecording(busy)
    override fun keepInForeground() = manager.keepInForeground()
}
