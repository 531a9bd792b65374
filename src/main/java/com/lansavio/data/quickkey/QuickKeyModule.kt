/*
 * Installed in the singleton component, so every injection of QuickKeySettingsRepository within it
 * receives DataStoreQuickKeySettingsRepository.
 */
package com.lansavio.data.quickkey

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the DataStore-backed quick-key settings repository. */
@Module
@InstallIn(SingletonComponent::class)
abstract class QuickKeyModule {
    @Binds
    abstract fun bindQuickKeySettingsRepository(impl: DataStoreQuickKeySettingsRepository): QuickKeySettingsRepository
}
