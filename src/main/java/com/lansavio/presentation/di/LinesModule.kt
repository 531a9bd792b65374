/*
 * Binds the TranscriptLinesStep type to JoinTranscriptLinesUseCase for the whole application and
 * gives it a LinesLog that writes to Android's log under one tag. The LinesLog built by
 * provideLinesLog is the one passed into the step, so anything the step logs goes through that
 * lambda.
 */
package com.lansavio.presentation.di

import android.util.Log

import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.TranscriptLinesStep
import com.lansavio.domain.usecase.transcription.JoinTranscriptLinesUseCase
import com.lansavio.domain.usecase.transcription.LinesLog

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Wires the step that builds transcript lines.
 */
@Module
@InstallIn(SingletonComponent::class)
object LinesModule {

    /**
     * Callers that ask for TranscriptLinesStep receive this implementation. Named arguments tie
     * each dependency to its constructor parameter, so reordering them changes nothing.
     */
    @Provides
    fun provideTranscriptLinesStep(
        transcriptionRepository: TranscriptionRepository,
        todoRepository: TodoRepository,
        audioRepository: RecordingAudioRepository,
        settingsRepository: SettingsRepository,
        linesLog: LinesLog,
    ): TranscriptLinesStep =
        JoinTranscriptLinesUseCase(
            transcriptionRepository = transcriptionRepository,
            todoRepository = todoRepository,
            audioRepository = audioRepository,
            settingsRepository = settingsRepository,
            log = linesLog,
        )

    /**
     * Every line lands in the log; lines with a failure are logged as
     * warnings together with that failure.
     */
    @Provides
    fun provideLinesLog(): LinesLog = LinesLog { what, why ->
        if (why == null) Log.i(TAG, what) else Log.w(TAG, what, why)
    }

    /**
     * The single tag lets the info and warning lines be filtered together.
     */
    private const val TAG = "LansavioLines"
}
