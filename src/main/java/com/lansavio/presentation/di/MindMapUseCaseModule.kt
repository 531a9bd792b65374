/*
 * Builds MapOlderRecordingsUseCase for ViewModel injection from the mind map repository, the use
 * cases for mapping one recording and for refreshing theme summaries, and the controller for the
 * LLM processing service.
 */
package com.lansavio.presentation.di

import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

@Module
@InstallIn(ViewModelComponent::class)
object MindMapUseCaseModule {

    /**
     * The injected parameter names differ from the constructor's (mapRecordingUseCase becomes
     * mapRecording, llmProcessingServiceController becomes llmProcessingService), so the named
     * arguments are what connect them. With no scope, each injection creates a new instance.
     */
    @Provides
    fun provideMapOlderRecordingsUseCase(
        mindMapRepository: MindMapRepository,
        mapRecordingUseCase: MapRecordingUseCase,
        refreshThemeSummariesUseCase: RefreshThemeSummariesUseCase,
        llmProcessingServiceController: LlmProcessingServiceController,
    ): MapOlderRecordingsUseCase = MapOlderRecordingsUseCase(
        mindMapRepository = mindMapRepository,
        mapRecording = mapRecordingUseCase,
        refreshThemeSummaries = refreshThemeSummariesUseCase,
        llmProcessingService = llmProcessingServiceController,
    )
}
