package com.lansavio.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.FinishStep
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the foreground lifetime of [LlmProcessingService] for every local
 * processing pass.
 *
 * The lifecycle decision is owned by the [ProcessingHolderSet]; calls into it
 * are synchronized, since callers and the service arrive from different
 * threads. Every service command is tagged with a generation, and the service
 * reports its foreground state back with that generation.
 *
 * The command calls stay best-effort: a foreground promotion that Android
 * refuses must not fail the work it was meant to protect.
 */
@Singleton
class LlmProcessingServiceControllerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : LlmProcessingServiceController {
    /**
     * The holder set decides when commands go out and sends them through ServiceCommands.
     */
    private val holderSet = ProcessingHolderSet(ServiceCommands())

    override val protected: StateFlow<Boolean> = holderSet.protected
    override val heldBy: StateFlow<Set<String>> = holderSet.held

    /**
     * What a finish pass shows in the foreground notification, or null outside
     * finishing.
     */
    private val _finishing = MutableStateFlow<FinishingNotificationText?>(null)
    internal val finishing: StateFlow<FinishingNotificationText?> = _finishing.asStateFlow()

    @Synchronized
    override fun startProcessing(holder: String): Boolean = holderSet.take(holder)

    @Synchronized
    override fun stopProcessing(holder: String) = holderSet.release(holder)

    /**
     * Not synchronized: setting a StateFlow value is thread-safe, and an equal value emits
     * nothing.
     */
    override fun showFinishing(recordings: Int, step: FinishStep) {
        _finishing.value = FinishingNotificationText.of(recordings, step)
    }

    /** Promotion of start command [generation] is on screen. */
    @Synchronized
    internal fun onForeground(generation: Long) {
        Log.d(TAG, "LLM processing service in the foreground (start $generation)")
        // The generation is only logged; the holder set is told of the promotion without it.
        holderSet.foreground()
    }

    /** The service left the foreground for any reason. */
    @Synchronized
    internal fun onLeftForeground(generation: Long) = holderSet.leftForeground(generation)

    /** Whether a holder pins the service against the stop command of [generation]. */
    @Synchronized
    internal fun stopHolds(generation: Long): Boolean = holderSet.stopHolds(generation)

    private inner class ServiceCommands : ProcessingHolderSet.Commands {
        override fun start(holder: String, generation: Long): Boolean {
            Log.d(TAG, "Starting LLM processing service for $holder (start $generation)")
            return try {
                // May throw, for example when the app may not start foreground services from the
                // background; false tells the holder set no command went out.
                context.startForegroundService(command(LlmProcessingService.ACTION_START, generation))
                true
            } catch (e: Exception) {
                Log.w(TAG, "LLM processing service not started", e)
                false
            }
        }

        override fun stop(generation: Long) {
            Log.d(TAG, "Stopping LLM processing service (start $generation)")
            try {
                // Sent as a command rather than through stopService, so it is queued behind
                // earlier starts and carries its generation, and the service can still ignore it
                // for a newer start.
                context.startService(command(LlmProcessingService.ACTION_STOP, generation))
            } catch (e: Exception) {
                Log.w(TAG, "LLM processing service not stopped", e)
            }
        }

        private fun command(action: String, generation: Long) =
            Intent(context, LlmProcessingService::class.java)
                .setAction(action)
                .putExtra(LlmProcessingService.EXTRA_GENERATION, generation)
    }

    companion object {
        private const val TAG = "LlmProcessingController"
    }
}
