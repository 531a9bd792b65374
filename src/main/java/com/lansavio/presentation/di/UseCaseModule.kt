/*
 * Provides the transcription use cases to both ViewModels and Android services by installing the
 * same providers in ViewModelComponent and ServiceComponent, so each component gets its own
 * bindings. Nine of them wrap only the TranscriptionRepository. The rest combine it with the
 * settings, category or speech model repositories, or with other use cases. No provider carries a
 * scope annotation, so every injection builds a fresh use case around the repository instance the
 * graph supplies.
 */
package com.lansavio.presentation.di

import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase
import com.lansavio.domain.usecase.transcription.CreateSessionUseCase
import com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase
import com.lansavio.domain.usecase.transcription.GetSessionDetailsUseCase
import com.lansavio.domain.usecase.transcription.RenameSessionUseCase
import com.lansavio.domain.usecase.transcription.SaveInsightUseCase
import com.lansavio.domain.usecase.transcription.SaveSegmentUseCase
import com.lansavio.domain.usecase.transcription.SearchTranscriptionsUseCase
import com.lansavio.domain.usecase.transcription.UpdateInsightContentUseCase
import com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.components.ViewModelComponent

/**
 * Because two components are listed here, a change to any provider affects both ViewModel
 * injection and service injection.
 */
@Module
@InstallIn(ViewModelComponent::class, ServiceComponent::class)
object UseCaseModule {

    /**
     * Each single-repository provider receives the TranscriptionRepository from the graph and
     * passes it by position as the only constructor argument.
     */
    @Provides
    fun provideCreateSessionUseCase(
        repository: TranscriptionRepository,
    ): CreateSessionUseCase = CreateSessionUseCase(repository)

    @Provides
    fun provideGetAllSessionsUseCase(
        repository: TranscriptionRepository,
    ): GetAllSessionsUseCase = GetAllSessionsUseCase(repository)

    @Provides
    fun provideGetSessionDetailsUseCase(
        repository: TranscriptionRepository,
    ): GetSessionDetailsUseCase = GetSessionDetailsUseCase(repository)

    @Provides
    fun provideSaveSegmentUseCase(
        repository: TranscriptionRepository,
    ): SaveSegmentUseCase = SaveSegmentUseCase(repository)

    @Provides
    fun provideSaveInsightUseCase(
        repository: TranscriptionRepository,
    ): SaveInsightUseCase = SaveInsightUseCase(repository)

    @Provides
    fun provideRenameSessionUseCase(
        repository: TranscriptionRepository,
    ): RenameSessionUseCase = RenameSessionUseCase(repository)

    @Provides
    fun provideUpdateSegmentTextUseCase(
        repository: TranscriptionRepository,
    ): UpdateSegmentTextUseCase = UpdateSegmentTextUseCase(repository)

    @Provides
    fun provideUpdateInsightContentUseCase(
        repository: TranscriptionRepository,
    ): UpdateInsightContentUseCase = UpdateInsightContentUseCase(repository)

    @Provides
    fun provideSearchTranscriptionsUseCase(
        repository: TranscriptionRepository,
    ): SearchTranscriptionsUseCase = SearchTranscriptionsUseCase(repository)

    /**
     * Builds the notes rewriter from the transcription and settings repositories plus the batch
     * insight and finishing-model loading use cases. TextAgainModule takes this
     * RewriteNotesUseCase and feeds it into MakeTextAgainUseCase on the ViewModel side.
     */
    @Provides
    fun provideRewriteNotesUseCase(
        transcriptionRepository: TranscriptionRepository,
        settingsRepository: SettingsRepository,
        generateBatchInsightUseCase: GenerateBatchInsightUseCase,
        loadFinishingModelUseCase: LoadFinishingModelUseCase,
    ): RewriteNotesUseCase = RewriteNotesUseCase(
        transcriptionRepository = transcriptionRepository,
        settingsRepository = settingsRepository,
        generateBatchInsightUseCase = generateBatchInsightUseCase,
        loadFinishingModel = loadFinishingModelUseCase,
    )

    /**
     * Both repositories are passed by position, so their order has to follow
     * ChangeRecordingTypeUseCase's constructor parameters.
     */
    @Provides
    fun provideChangeRecordingTypeUseCase(
        transcriptionRepository: TranscriptionRepository,
        categoryRepository: CategoryRepository,
    ): ChangeRecordingTypeUseCase =
        ChangeRecordingTypeUseCase(transcriptionRepository, categoryRepository)

    /**
     * The same positional rule applies: the transcription repository goes first and the speech
     * model repository second, and this must match the constructor's parameter order.
     */
    @Provides
    fun provideChangeRecordingLanguageUseCase(
        transcriptionRepository: TranscriptionRepository,
        speechModelRepository: SpeechModelRepository,
    ): ChangeRecordingLanguageUseCase =
        ChangeRecordingLanguageUseCase(transcriptionRepository, speechModelRepository)
}
