package com.lansavio.presentation.quickkey

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lansavio.domain.model.RecordRequest
import com.lansavio.domain.model.RecordTargets
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.domain.usecase.transcription.CreateSessionUseCase
import com.lansavio.presentation.main.ActiveRecorder
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * The logic behind the quick recording sheet — creating the recording, exposing the recorder state
 * and deleting a recording again when it turns out to be silent.
 */
@HiltViewModel
class QuickRecordingViewModel @Inject constructor(
    /** The holder of the live recorder. */
    private val activeRecorder: ActiveRecorder,
    private val categoryRepository: CategoryRepository,
    private val settingsRepository: SettingsRepository,
    private val createSessionUseCase: CreateSessionUseCase,
    private val discardSilentRecording: DiscardSilentRecordingUseCase,
    private val speechModels: SpeechModelRepository,
) : ViewModel() {

    /** Whatever is recording right now. */
    val recorder: StateFlow<ActiveRecorder.Snapshot?> = activeRecorder.current

    /** Whether a start is in flight — see [ActiveRecorder.startInFlight]. */
    val startInFlight: StateFlow<Boolean> = activeRecorder.startInFlight

    fun setStartInFlight(inFlight: Boolean) = activeRecorder.setStartInFlight(inFlight)

    /**
     * Waits until no recorder is being finished any more, up to [timeoutMs]. See
     * [ActiveRecorder.awaitNotSaving].
     */
    suspend fun awaitNotSaving(timeoutMs: Long): ActiveRecorder.Snapshot? = activeRecorder.awaitNotSaving(timeoutMs)

    /**
     * Creates the recording through [CreateSessionUseCase], with the mode, output language and insight
     * strategy taken from the settings and the language adjusted by [recordingLanguage].
     *
     * Returns the new recording's id, or `null` when it cannot be created.
     */
    suspend fun createRecording(
        categoryId: String,
        language: RecordingLanguage,
    ): String? = try {
        // Only the current settings and categories are read once; later changes do not affect this
        // recording.
        val settings = settingsRepository.getSettings().first()
        val categories = categoryRepository.observeAll().first()
        // Resolve where the recording goes and build the request (mode, languages) from the settings.
        val target = RecordTargets.resolve(categoryId, categories)
        val request = RecordRequest.of(target, settings)

        val createResult = createSessionUseCase(
            null,
            request.mode,
            request.outputLanguage,
            request.insightStrategy,
            categoryId = request.categoryId,
            language = recordingLanguage(language, request.mode),
        )
        // A failed Result and a thrown exception end the same way: logged, and null is returned.
        createResult.exceptionOrNull()?.let { Log.e(TAG, "Quick key: can't create the recording", it) }
        createResult.getOrNull()?.id
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Quick key: can't create the recording", e)
        null
    }

    /**
     * What is recorded, given what the user chose in the sheet. A language on the English/German live
     * model is kept as it is; realtime translation otherwise records English or German; any other
     * language depends on whether its speech model is installed.
     */
    private suspend fun recordingLanguage(wanted: RecordingLanguage, mode: RecordingMode): RecordingLanguage {
        // A choice on the same live model as ENGLISH_OR_GERMAN is kept in any mode, and its
        // installation is never checked.
        if (wanted.liveModel == RecordingLanguage.ENGLISH_OR_GERMAN.liveModel) return wanted
        // In realtime translation any other choice is replaced without checking whether its model
        // is installed.
        if (mode == RecordingMode.REAL_TIME_TRANSLATION) return RecordingLanguage.ENGLISH_OR_GERMAN
        // Because of the two early returns, only the remaining languages reach this installation
        // check.
        val onPhone = speechModels.isInstalled(wanted.liveModel)
        if (!onPhone) {
            Log.w(TAG, "Quick key: the speech model of $wanted isn't on the phone, recording in English or German")
        }
        return wanted.usableWith(onPhone)
    }

    /**
     * Deletes a silent quick recording through [DiscardSilentRecordingUseCase]; failures are logged.
     */
    suspend fun discard(sessionId: String) {
        try {
            discardSilentRecording(sessionId, false).exceptionOrNull()
                ?.let { Log.w(TAG, "Quick key: can't delete $sessionId", it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Quick key: can't delete $sessionId", e)
        }
    }

    /** Tells [ActiveRecorder] that [sessionId] is about to be recorded. */
    fun expectRecorder(sessionId: String) = activeRecorder.expect(sessionId)

    /** Cancels a pending start — see [ActiveRecorder.cancelStart] — and discards the recording if it was cancelled. */
    suspend fun cancelStart(sessionId: String) {
        // The recording is discarded only when cancelStart returns true; otherwise it is left
        // alone.
        if (activeRecorder.cancelStart(sessionId)) discard(sessionId)
    }

    private companion object {
        const val TAG = "LansavioQuickKey"
    }
}
