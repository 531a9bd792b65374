/*
 * Hilt module in the singleton component that binds RecordingAudioStore to
 * RecordingAudioRepository and AudioInUse to AudioUsage, so any code that injects either interface
 * gets that class.
 */
package com.lansavio.data.audio

import com.lansavio.domain.repository.AudioUsage
import com.lansavio.domain.repository.RecordingAudioRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class AudioModule {
    @Binds
    abstract fun bindRecordingAudioRepository(impl: RecordingAudioStore): RecordingAudioRepository

    @Binds
    abstract fun bindAudioUsage(impl: AudioInUse): AudioUsage
}
