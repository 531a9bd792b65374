/*
 * Hilt module of app-wide providers, plus a top-level function that builds the reader's data
 * source from its collaborators. provideReaderDataSource casts the injected ModelLoadPacing to
 * SpeechModelLoadPacing, so the bound pacing must be that subtype or the cast throws
 * ClassCastException when Hilt builds it. It then delegates to readerDataSource, which keeps its
 * default natives and Logcat sinks. provideReaderRepository consumes that data source with a
 * NativeHeap. Calling readerDataSource directly lets other code pass its own natives and log
 * sinks.
 */
package com.lansavio.di

import android.content.Context
import android.util.Log
import com.belbelio.aichat.AiChat
import com.belbelio.aichat.InferenceEngine
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.monitor.ModelMemoryLines
import com.lansavio.data.monitor.NativeHeap
import com.lansavio.data.monitor.ReleasePurge
import com.lansavio.data.monitor.SpeechModelLoadPacing
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.ReaderRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.feature.reader.ReaderDataSource
import com.lansavio.feature.reader.ReaderNatives
import com.lansavio.feature.reader.ReaderRepositoryImpl
import com.lansavio.feature.stt.datasource.VadFactory
import com.lansavio.service.RecordingNotificationManager
import com.lansavio.service.RecordingSessionManager
import com.lansavio.ui.SimulateStreamingAsr
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import dagger.Module
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Unscoped, so each injection gets a new factory; each factory call builds a VAD from the app
     * assets with the given params.
     */
    @Provides
    fun provideVadFactory(@ApplicationContext context: Context): VadFactory =
        VadFactory { params -> SimulateStreamingAsr.createVad(context.assets, params) }

    /**
     * One inference engine is shared app-wide, obtained from AiChat with the application context.
     */
    @Provides
    @Singleton
    fun provideInferenceEngine(@ApplicationContext context: Context): InferenceEngine =
        AiChat.getInferenceEngine(context)

    /**
     * Build the reader's model tracker through [readerDataSource].
     */
    @Provides
    @Singleton
    fun provideReaderDataSource(
        @ApplicationContext context: Context,
        downloads: ModelDownloadManager,
        pacing: ModelLoadPacing,
        sttRepository: SttRepository,
        llmRepository: LlmRepository,
        heap: NativeHeap,
    ) = readerDataSource(context, downloads, pacing as SpeechModelLoadPacing, sttRepository, llmRepository, heap)

    /**
     * Takes the ReaderDataSource from provideReaderDataSource, so that cast and wiring run before
     * the repository exists.
     */
    @Provides
    @Singleton
    fun provideReaderRepository(
        dataSource: ReaderDataSource,
        heap: NativeHeap,
    ): ReaderRepository =
        ReaderRepositoryImpl(dataSource, heap)

    /**
     * No-argument constructor, held as a single shared session manager.
     */
    @Provides
    @Singleton
    fun provideRecordingSessionManager(): RecordingSessionManager = RecordingSessionManager()

    /**
     * Built with the application context, which outlives any activity and so suits a singleton.
     */
    @Provides
    @Singleton
    fun provideRecordingNotificationManager(
        @ApplicationContext context: Context,
    ): RecordingNotificationManager = RecordingNotificationManager(context)
}

/**
 * Wire the [ReaderDataSource] from its collaborators.
 *
 * By default [log] and [warn] write to Logcat under the `LansavioReader` tag, and [natives] is
 * [ReaderNatives.DEVICE].
 */
fun readerDataSource(
    context: Context,
    downloads: ModelDownloadManager,
    pacing: SpeechModelLoadPacing,
    sttRepository: SttRepository,
    llmRepository: LlmRepository,
    heap: NativeHeap,
    natives: ReaderNatives = ReaderNatives.DEVICE,
    log: (String) -> Unit = { message -> Log.i("LansavioReader", message) },
    warn: (String) -> Unit = { message -> Log.w("LansavioReader", message) },
): ReaderDataSource {
    // The application flags are read once and handed to every memory-lines instance.
    val flags = context.applicationInfo.flags
    // captureState and liveModelLoaded are read from sttRepository once, here; isModelInMemory is
    // a lambda, so it asks llmRepository again on each call.
    return ReaderDataSource(
        downloads = downloads,
        pacing = pacing,
        // Each memory line goes to the log and, when given, to the caller's extra sink.
        recordingSlmPss = { sink ->
            ModelMemoryLines.forFlags(
                flags,
                { line ->
                    log(line)
                    // The sink is nullable; when it is null the line still goes to log and the
                    // safe call skips the sink.
                    sink?.invoke(line)
                },
            )
        },
        releasePurge = ReleasePurge.forApp(context, heap),
        captureState = sttRepository.captureState,
        isLiveModelLoaded = sttRepository.liveModelLoaded,
        isModelInMemory = { llmRepository.isModelInMemory() },
        natives = natives,
        log = log,
        warn = warn,
    )
}
