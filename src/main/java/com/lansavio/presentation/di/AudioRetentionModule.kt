/*
 * Builds the audio-retention use case from the app-wide graph, protecting every session that is in
 * use, being recorded or being finished from retention cleanup.
 */
package com.lansavio.presentation.di

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.repository.AudioUsage
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase
import com.lansavio.presentation.main.ActiveRecorder
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import kotlinx.coroutines.flow.first

/**
 * Installed in the singleton component so any app-level class can inject the use case; the
 * provider is unscoped, so each injection builds a new instance.
 */
@Module
@InstallIn(SingletonComponent::class)
object AudioRetentionModule {

    /**
     * The inUse lambda gathers sessions each time it runs: audio use A, active recording B and
     * finishing job C give A, B and C. With no recording, listOfNotNull adds nothing. first()
     * reads only the current job list.
     */
    @Provides
    fun provideApplyAudioRetentionUseCase(
        audioRepository: RecordingAudioRepository,
        transcriptionRepository: TranscriptionRepository,
        todoRepository: TodoRepository,
        settingsRepository: SettingsRepository,
        audioUsage: AudioUsage,
        activeRecorder: ActiveRecorder,
        finishingJobs: FinishingJobRepository,
        deleteSession: DeleteSessionUseCase
    ): ApplyAudioRetentionUseCase = ApplyAudioRetentionUseCase(
        audioRepository = audioRepository,
        transcriptionRepository = transcriptionRepository,
        todoRepository = todoRepository,
        settingsRepository = settingsRepository,
        // Sessions in use, being recorded or being finished
        inUse = {
            audioUsage.inUse() +
                listOfNotNull(activeRecorder.current.value?.sessionId) +
                finishingJobs.observeAll().first().map { it.sessionId }
        },
        deleteRecording = deleteSession::invoke
    )
}
