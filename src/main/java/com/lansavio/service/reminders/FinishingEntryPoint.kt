package com.lansavio.service.reminders

import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingWake
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hands the finishing queue and wake to code that Hilt does not construct,
 * fetched from the singleton component.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface FinishingEntryPoint {
    /**
     * Resolved from the singleton component, so reachable wherever the application context is.
     */
    fun finishingQueue(): FinishingQueue

    fun finishingWake(): FinishingWake
}
