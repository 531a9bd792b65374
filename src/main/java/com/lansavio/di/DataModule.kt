package com.lansavio.di

import android.content.Context
import android.os.PowerManager
import com.belbelio.aichat.InferenceEngine
import com.lansavio.data.audio.RecordingAudioStore
import com.lansavio.data.config.ModelConfig
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.LlmDataSource
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.datasource.SttDataSource
import com.lansavio.data.monitor.AndroidThermalMonitor
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.monitor.NativeHeap
import com.lansavio.data.monitor.Purge
import com.lansavio.data.provider.AndroidResourceProvider
import com.lansavio.data.repository.LlmRepositoryImpl
import com.lansavio.data.repository.SettingsRepositoryImpl
import com.lansavio.data.repository.SttRepositoryImpl
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.monitor.ThermalMonitor
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.feature.llm.datasource.LlamaAndroidDataSource
import com.lansavio.feature.stt.datasource.SherpaOnnxDataSource
import com.lansavio.feature.stt.datasource.SpeechRecognizerFactory
import com.lansavio.feature.stt.datasource.VadFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Data sources and repositories of the models, the settings and the resources. */
@Module
@InstallIn(SingletonComponent::class)
object DataModule {

    /** The default notes model, fetched from the test server when one is set. */
    @Provides
    @Singleton
    fun provideModelConfig(): ModelConfig = modelConfigForVariant(LlmModelVariant.Q8_0)

    @Provides
    @Singleton
    fun provideModelDownloadManager(
        @ApplicationContext context: Context,
        modelConfig: ModelConfig,
    ): ModelDownloadManager = ModelDownloadManager(context, modelConfig)

    @Provides
    @Singleton
    fun provideSettingsRepository(
        @ApplicationContext context: Context,
        resourceProvider: ResourceProvider,
    ): SettingsRepository = SettingsRepositoryImpl(context, resourceProvider)

    @Provides
    @Singleton
    fun provideResourceProvider(@ApplicationContext context: Context): ResourceProvider =
        AndroidResourceProvider(context)

    @Provides
    @Singleton
    fun provideLlmDataSource(
        inferenceEngine: InferenceEngine,
        modelLoadPacing: ModelLoadPacing,
    ): LlmDataSource = LlamaAndroidDataSource(inferenceEngine, modelLoadPacing)

    @Provides
    @Singleton
    fun provideLlmRepository(
        llmDataSource: LlmDataSource,
        settingsRepository: SettingsRepository,
        @ApplicationContext context: Context,
        modelLoadPacing: ModelLoadPacing,
    ): LlmRepository = LlmRepositoryImpl(llmDataSource, settingsRepository, context, modelLoadPacing)

    @Provides
    @Singleton
    fun provideThermalMonitor(@ApplicationContext context: Context): ThermalMonitor =
        AndroidThermalMonitor(context.getSystemService(Context.POWER_SERVICE) as PowerManager)

    @Provides
    @Singleton
    fun provideSttDataSource(
        @ApplicationContext context: Context,
        speechRecognizerFactory: SpeechRecognizerFactory,
        vadFactory: VadFactory,
        settingsRepository: SettingsRepository,
        nativeHeap: NativeHeap,
    ): SttDataSource = SherpaOnnxDataSource(
        context,
        { model, use, language, stop -> speechRecognizerFactory.create(model, use, language, stop = stop) },
        vadFactory,
        settingsRepository,
        nativeHeap,
    )

    @Provides
    @Singleton
    fun provideSttRepository(
        sttDataSource: SttDataSource,
        recordingAudioStore: RecordingAudioStore,
    ): SttRepository = SttRepositoryImpl(sttDataSource, recordingAudioStore)

    /**
     * The ai-chat library's purge: it answers 2 when M_PURGE_ALL gave memory back, 1 when
     * M_PURGE did, 0 when neither did.
     */
    @Provides
    @Singleton
    fun provideNativeHeap(): NativeHeap = object : NativeHeap {
        override fun purge(): Purge = when (com.belbelio.aichat.NativeHeap.purge()) {
            2 -> Purge.ALL
            1 -> Purge.SOME
            else -> Purge.NONE
        }
    }
}
