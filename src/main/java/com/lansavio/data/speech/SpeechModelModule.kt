/*
 * Hilt installs these bindings in the singleton component, so requests for the speech model
 * repository, the vocabulary repository or device memory are met by InstalledSpeechModels,
 * SpeechVocabularyStore and AndroidDeviceMemory respectively.
 */
package com.lansavio.data.speech

import com.lansavio.data.monitor.AndroidDeviceMemory
import com.lansavio.domain.monitor.DeviceMemory
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.SpeechVocabularyRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the speech models' implementations to their domain interfaces. */
@Module
@InstallIn(SingletonComponent::class)
abstract class SpeechModelModule {
    @Binds
    abstract fun bindSpeechModelRepository(installed: InstalledSpeechModels): SpeechModelRepository

    @Binds
    abstract fun bindSpeechVocabularyRepository(vocabulary: SpeechVocabularyStore): SpeechVocabularyRepository

    @Binds
    abstract fun bindDeviceMemory(memory: AndroidDeviceMemory): DeviceMemory
}
