package com.lansavio.data.finishing

import com.lansavio.domain.repository.FinishingModelRepository
import dagger.Binds
import dagger.Module

@Module
abstract class FinishingModelModule {
    /**
     * Requests for FinishingModelRepository receive the DataStore-backed implementation.
     */
    @Binds
    abstract fun bindFinishingModelRepository(
        impl: DataStoreFinishingModelRepository
    ): FinishingModelRepository
}
