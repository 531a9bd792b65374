/*
 * Hilt bindings that map three domain interfaces to their service-layer implementations, each held
 * as one instance app-wide.
 */
package com.lansavio.di

import com.lansavio.domain.finish.FinishingWake
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.service.FinishingWakeScheduler
import com.lansavio.service.LlmProcessingServiceControllerImpl
import com.lansavio.service.reminders.AndroidReminderScheduler
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Bind service-backed abstractions from the domain. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ServiceModule {
    /**
     * Domain code asks for the controller interface and gets LlmProcessingServiceControllerImpl.
     */
    @Binds
    @Singleton
    abstract fun bindLlmProcessingServiceController(
        impl: LlmProcessingServiceControllerImpl,
    ): LlmProcessingServiceController

    /**
     * Reminders are scheduled through AndroidReminderScheduler.
     */
    @Binds
    @Singleton
    abstract fun bindReminderScheduler(
        impl: AndroidReminderScheduler,
    ): ReminderScheduler

    /**
     * FinishingWake requests resolve to FinishingWakeScheduler.
     */
    @Binds
    @Singleton
    abstract fun bindFinishingWake(
        impl: FinishingWakeScheduler,
    ): FinishingWake
}
