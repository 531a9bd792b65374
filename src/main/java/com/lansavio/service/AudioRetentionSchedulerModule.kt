/*
 * Installed in the singleton component, so the binding can be injected anywhere in the app.
 */
package com.lansavio.service

import com.lansavio.domain.usecase.audio.AudioRetentionScheduler
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Binds [AudioRetentionSchedulerImpl] as [AudioRetentionScheduler].
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class AudioRetentionSchedulerModule {

    @Binds
    abstract fun bindAudioRetentionScheduler(impl: AudioRetentionSchedulerImpl): AudioRetentionScheduler
}
