/*
 * Hilt module, installed in the application-wide component, that supplies
 * DataStoreFinishingModelRepository wherever the domain FinishingModelRepository interface is
 * injected.
 */
package com.lansavio.data.finishing

import com.lansavio.domain.repository.FinishingModelRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class FinishingModelModule {
    @Binds
    abstract fun bindFinishingModelRepository(
        impl: DataStoreFinishingModelRepository
    ): FinishingModelRepository
}
