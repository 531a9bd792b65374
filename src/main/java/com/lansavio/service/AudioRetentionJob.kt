package com.lansavio.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.SystemClock
import android.util.Log
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Carries out the audio retention rules scheduled by [AudioRetentionSchedulerImpl].
 *
 * Two runs come here: the daily one, while the phone charges, and the "at once" one.
 * Both apply the rules through [ApplyAudioRetentionUseCase] and write to the log, per
 * file how long it took and what it freed, and for the whole run what it compressed,
 * deleted and freed in all.
 */
@AndroidEntryPoint(JobService::class)
class AudioRetentionJob : Hilt_AudioRetentionJob() {

    @Inject
    lateinit var applyAudioRetention: ApplyAudioRetentionUseCase

    // The runs read and write files, so they run on the IO dispatcher; the scope is
    // cancelled with the service in [onDestroy].
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Concurrent, since entries are removed on IO threads while onStartJob and onStopJob use the
     * map. A new start for the same id replaces the entry.
     */
    private val runs = ConcurrentHashMap<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        // 41003 is the job id of the "at once" run
        val runName = if (params.jobId == 41003) "at once" else "daily"

        // Each call starts its own Job, kept by job id so that `onStopJob` cancels the
        // right run.
        val runJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Two runs of this job never overlap: the "at once" run may start while
                // the daily run is still going, so it waits for the lock here.
                runLock.withLock { run(runName) }
                // For the periodic daily job, false still keeps its next period scheduled.
                jobFinished(params, false)
            } catch (e: CancellationException) {
                // Cancelled, e.g. by [onStopJob]: let it propagate.
                throw e
            } catch (e: Exception) {
                // The failure is logged rather than thrown on, and the run is reported
                // finished without asking for a retry.
                Log.w(TAG, "Retention run ($runName) failed", e)
                jobFinished(params, false)
            } finally {
                // The two-argument remove drops the entry only if it is still this run, so a newer
                // run under the same id is kept.
                runs.remove(params.jobId, coroutineContext.job)
            }
        }
        // Stored before [runJob.start] so the finally block's remove always comes after this put;
        // an eager start could end first and leave a stale entry.
        runs[params.jobId] = runJob
        runJob.start()

        return true // the work runs on in another thread; Android waits for [jobFinished]
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Null if the run already ended; then nothing is cancelled. A run cancelled while waiting
        // for [runLock] never holds it.
        runs.remove(params.jobId)?.cancel()
        Log.i(TAG, "Retention run stopped by Android (reason ${params.stopReason}); it runs again later")
        return true // the rules must remain enforced - Android may schedule the job again later
    }

    /** Cancels the runs still going when the service is destroyed. */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun run(runName: String) {
        // Monotonic clock, so a change of wall time during the run does not skew the duration.
        val startedAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "Retention run ($runName) starts")

        val result = applyAudioRetention(::log)

        Log.i(
            TAG,
            "Retention run ($runName) done in ${SystemClock.elapsedRealtime() - startedAt} ms: " +
                "compressed ${result.compressed}, " +
                "audio deleted ${result.audioDeleted}, " +
                "recordings deleted ${result.recordingsDeleted}, " +
                "failed ${result.failed}, " +
                "skipped in use ${result.skippedInUse}, " +
                "no longer due ${result.noLongerDue}, " +
                "freed ${mb(result.freedBytes)} MB",
        )
    }

    /** One file, what happened to it - and if the action failed. */
    private fun log(done: ApplyAudioRetentionUseCase.FileDone) {
        // Exhaustive over the enum with no else, so a new Action fails to compile until named
        // here.
        val action = when (done.action) {
            ApplyAudioRetentionUseCase.Action.COMPRESS -> "Compress"
            ApplyAudioRetentionUseCase.Action.DELETE_AUDIO -> "Delete audio"
            ApplyAudioRetentionUseCase.Action.DELETE_RECORDING -> "Delete recording"
        }
        // Local copy so the null check smart-casts it.
        val error = done.error
        if (error == null) {
            Log.i(TAG, "$action ${done.sessionId}: freed ${mb(done.freedBytes)} MB in ${done.ms} ms")
        } else {
            // The error is only logged, not thrown on; the file's audio stays.
            Log.w(TAG, "$action ${done.sessionId} failed after ${done.ms} ms; its audio stays", error)
        }
    }

    /**
     * Decimal megabytes, one digit, always a dot: 2_345_678 bytes gives "2.3".
     */
    private fun mb(bytes: Long): String = "%.1f".format(Locale.ROOT, bytes / 1_000_000.0)

    /**
     * Living in the companion, the lock is one per process, shared by every instance of this
     * service.
     */
    private companion object {
        const val TAG = "LansavioRetention"

        /**
         * Keeps two runs of the job from overlapping, e.g. an "at once" run started while
         * the daily run is still going.
         */
        val runLock = Mutex()
    }
}
