package com.lansavio.ui.debug

import android.os.SystemClock
import com.lansavio.data.config.ReaderModels
import com.lansavio.domain.firstrun.NetworkFacts
import com.lansavio.domain.firstrun.NetworkPolicy
import com.lansavio.domain.firstrun.NetworkVerdict
import com.lansavio.domain.model.DownloadException
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.presentation.main.ActiveRecorder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Debug entry that downloads one reader model. It is refused while a recorder is busy, while the network policy
 * does not allow it (Wi-Fi only unless mobile data is allowed) or while another reader download runs, and it is
 * stopped when a recording starts or the network stops being usable. Afterwards every file is checked against its
 * pinned SHA-256, and a file that does not match is deleted.
 */
class DebugReaderDownload internal constructor(
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val network: StateFlow<NetworkFacts>,
    private val processing: LlmProcessingServiceController,
    private val downloads: ReaderDownloads,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val warn: (String) -> Unit,
    private val log: (String) -> Unit,
) {
    /** What a run ended with. */
    sealed interface Outcome {
        data class Done(val files: Int, val bytes: Long, val ms: Long) : Outcome
        data class Failed(val why: String) : Outcome
        data class Refused(val why: String) : Outcome
        data class Stopped(val why: String) : Outcome
    }

    suspend fun run(
        model: ReaderModelId,
        mobileAllowed: Boolean,
        onStarted: () -> Unit = {},
    ): Outcome {
        val tag = "Reader download ${model.variant}"
        // These checks see one moment only, and the watchers below catch any later change.
        if (recorder.value.busy()) return refused(tag, "a recorder is busy")
        return when (NetworkPolicy.verdict(network.value, mobileAllowed)) {
            NetworkVerdict.WAIT_FOR_NETWORK -> refused(tag, "no network")
            NetworkVerdict.WAIT_FOR_WIFI -> refused(tag, "Wi-Fi only, and the network is metered (--es mobile true allows mobile data)")
            NetworkVerdict.GO -> {
                // The flag lives in the companion, so it is shared by every instance. It is
                // claimed before the try, so the finally only ever clears a claim this run made.
                if (!underWay.compareAndSet(false, true)) {
                    return refused(tag, "another reader download is under way")
                }
                try {
                    // This is inside the try, so stopProcessing runs even if startProcessing or
                    // onStarted throws.
                    processing.startProcessing(HOLDER)
                    onStarted()
                    coroutineScope {
                        val started = async { recorder.first { it.busy() } }
                        val metered = async { network.first { NetworkPolicy.verdict(it, mobileAllowed) != NetworkVerdict.GO } }
                        val done = async { download(tag, model, mobileAllowed) }
                        // Whichever finishes first decides the outcome. StateFlow.first also tests
                        // the current value, so a change since the checks above stops the run at
                        // once.
                        val outcome = select<Outcome> {
                            done.onAwait { it }
                            started.onAwait { Outcome.Stopped("a recording started") }
                            metered.onAwait { Outcome.Stopped(if (it.connected) "the network is metered now" else "the network is gone") }
                        }
                        // The losing waiters are cancelled because coroutineScope waits for all
                        // its children, and the watchers may never finish.
                        started.cancel()
                        metered.cancel()
                        done.cancel()
                        when (outcome) {
                            is Outcome.Stopped -> outcome.also { warn("$tag stopped: ${it.why}; what came stays for the next run") }
                            else -> outcome
                        }
                    }
                } finally {
                    // Runs even when the caller is cancelled, so the processing holder never outlives the run.
                    withContext(NonCancellable) { processing.stopProcessing(HOLDER) }
                    // The flag is cleared only after stopProcessing, so a next run's
                    // startProcessing(HOLDER) cannot come before this run's stop.
                    underWay.set(false)
                }
            }
        }
    }

    private suspend fun download(tag: String, model: ReaderModelId, mobileAllowed: Boolean): Outcome {
        val spec = ReaderModels.of(model)
        // mb truncates, so 1_999_999 bytes is logged as 1 MB.
        log("$tag: ${spec.files.size} files, ${mb(spec.bytes)} MB, ${mb(downloads.readerModelBytesOnPhone(model))} MB on the phone already; ${if (mobileAllowed) "mobile data allowed" else "Wi-Fi only"}")
        val started = clock()
        var told = 0L
        try {
            downloads.downloadReaderModel(model).collect { p ->
                val now = clock()
                // With told at 0, the first update is logged once clock() is at least 3000.
                // Updates at 10_000, 11_500 and 13_000 ms log at 10_000 and 13_000.
                if (now - told >= PROGRESS_MS || p.percentage == 100) {
                    told = now
                    log("$tag: ${mb(p.bytesDownloaded)} MB of ${mb(p.totalBytes)} MB (${p.percentage}%)${if (p.verifying) ", checking a file" else ""}")
                }
            }
        } catch (e: DownloadException) {
            // Only DownloadException becomes Failed, and any other exception goes up to the
            // caller.
            return Outcome.Failed("${e.failure} (${e.message})").also { warn("$tag failed after ${clock() - started} ms: ${it.why}") }
        }
        val files = downloads.hashReaderModel(model)
        val wrong = files.filterNot { it.matches }
        // Files whose SHA-256 is not the pinned one are deleted.
        wrong.forEach {
            warn("$tag: ${it.name} has SHA-256 ${it.sha256 ?: "none (no file)"}, not the pinned ${it.pinned}; deleted")
            // The file is deleted on the IO dispatcher, which keeps blocking file work off the
            // caller's thread.
            withContext(Dispatchers.IO) { File(downloads.readerModelDir(model), it.name).delete() }
        }
        val ms = clock() - started
        return if (wrong.isNotEmpty()) {
            Outcome.Failed("${wrong.size} of ${files.size} files not the pinned ones").also { warn("$tag failed after $ms ms: ${it.why}") }
        } else {
            log("$tag done in $ms ms: ${files.size} of ${spec.files.size} files, ${spec.bytes} bytes, each SHA-256 the pinned one, in ${downloads.readerModelDir(model).name}")
            Outcome.Done(files.size, spec.bytes, ms)
        }
    }

    private fun refused(name: String, why: String): Outcome = Outcome.Refused(why).also { warn("$name refused: $why") }
    /**
     * A null snapshot counts as not busy.
     */
    private fun ActiveRecorder.Snapshot?.busy(): Boolean = this != null && activity != ActiveRecorder.Activity.IDLE

    companion object {
        /** Holder name under which processing is started and stopped. */
        const val HOLDER = "reader-download"

        /** Least time between two progress lines, in ms; 100% is always logged. */
        const val PROGRESS_MS = 3000L

        /** Set while a reader download runs; a second one is refused meanwhile. */
        private val underWay = AtomicBoolean(false)

        /** Decimal megabytes. */
        private fun mb(bytes: Long) = bytes / 1_000_000
    }
}
