/*
 * Binds the first-run interfaces to concrete classes in the singleton component, so code asking
 * for FirstRunFiles, FirstRunDownloads, NetworkWatch, ReaderAvailability or FirstRunCoordinator
 * receives the class named in each binding.
 */
package com.lansavio.presentation.di

import com.lansavio.data.firstrun.FirstRunModelDownloads
import com.lansavio.data.firstrun.FirstRunModelFiles
import com.lansavio.data.firstrun.NetworkMonitor
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.firstrun.FirstRunDownloads
import com.lansavio.domain.firstrun.FirstRunFiles
import com.lansavio.domain.firstrun.NetworkWatch
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.presentation.firstrun.FirstRunCoordinatorImpl
import com.lansavio.presentation.firstrun.FirstRunReaderAvailability

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class FirstRunModule {

    @Binds abstract fun firstRunFiles(files: FirstRunModelFiles): FirstRunFiles
    @Binds abstract fun firstRunDownloads(downloads: FirstRunModelDownloads): FirstRunDownloads
    @Binds abstract fun networkWatch(monitor: NetworkMonitor): NetworkWatch

    /**
     * ReaderAvailability resolves to a first-run implementation from the presentation layer.
     */
    @Binds abstract fun readerAvailability(availability: FirstRunReaderAvailability): ReaderAvailability

    /**
     * The coordinator implementation comes from presentation, while files and downloads come from
     * data.
     */
    @Binds abstract fun firstRunCoordinator(coordinator: FirstRunCoordinatorImpl): FirstRunCoordinator
}
