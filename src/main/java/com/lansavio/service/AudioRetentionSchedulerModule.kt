package com.lansavio.service

import com.lansavio.domain.usecase.audio.AudioRetentionScheduler
import dagger.Binds
import dagger.Module

/**
 * Binds [AudioRetentionSchedulerImpl] as [AudioRetentionScheduler].
 */
@Module
abstract class AudioRetentionSchedulerModule {

    /**
     * Every injection of [AudioRetentionScheduler] gets the singleton
     * [AudioRetentionSchedulerImpl].
     */
    @Binds
    abstract fun bindAudioRetentionScheduler(impl: AudioRetentionSchedulerImpl): AudioRetentionScheduler
}
