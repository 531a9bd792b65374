package com.lansavio.presentation.main

import android.util.Log
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import kotlinx.coroutines.Job

/**
 * Waits for [before], then switches the current recording to [instead]. If the switch
 * succeeds or isn't needed, [instead] also becomes the stored home language; otherwise the
 * recording keeps [wanted] and the failure is logged.
 */
internal suspend fun MainViewModel.awaitAndTakeBackLanguage(
    before: Job?,
    instead: RecordingLanguage,
    wanted: RecordingLanguage,
) {
    // The switch starts only once the earlier job has ended, whether it completed or was
    // cancelled; a null job means no wait.
    before?.join()

    // Every outcome except Changed or Unchanged leaves the stored home language as it was.
    when (
        val outcome = changeRecordingLanguage.whileRecording(sessionId, instead)
    ) {
        is ChangeRecordingLanguageUseCase.Outcome.Changed,
        ChangeRecordingLanguageUseCase.Outcome.Unchanged -> storeHomeLanguage(instead)
        else -> Log.e(
            "MainViewModel",
            "Recording $sessionId stays stored in $wanted after its speech model didn't load " +
                "($outcome)",
        )
    }
}
