package com.lansavio.di

import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.service.RecordingServiceController
import com.lansavio.domain.time.RuleBasedTimeParser
import com.lansavio.domain.time.TimeExpressionParser
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.llm.NotesLog
import com.lansavio.domain.usecase.llm.PromptEchoLog
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase
import com.lansavio.domain.usecase.sync.SyncSttLlmUseCase
import com.lansavio.service.RecordingServiceControllerImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Use cases built from the repositories, and the domain services. */
@Module
@InstallIn(SingletonComponent::class)
object DomainModule {

    @Provides
    fun provideSyncSttLlmUseCase(
        llmRepository: LlmRepository,
        settingsRepository: SettingsRepository,
        resourceProvider: ResourceProvider,
        promptEchoLog: PromptEchoLog,
        notesLog: NotesLog,
    ): SyncSttLlmUseCase = SyncSttLlmUseCase(llmRepository, settingsRepository, resourceProvider, promptEchoLog, notesLog)

    @Provides
    fun provideStopSttStreamingUseCase(sttRepository: SttRepository): StopSttStreamingUseCase =
        StopSttStreamingUseCase(sttRepository)

    @Provides
    fun provideInitializeLlmUseCase(
        llmRepository: LlmRepository,
        settingsRepository: SettingsRepository,
    ): InitializeLlmUseCase = InitializeLlmUseCase(llmRepository, settingsRepository)

    @Provides
    @Singleton
    fun provideTimeExpressionParser(): TimeExpressionParser = RuleBasedTimeParser()

    @Provides
    @Singleton
    fun provideRecordingServiceController(impl: RecordingServiceControllerImpl): RecordingServiceController = impl
}
