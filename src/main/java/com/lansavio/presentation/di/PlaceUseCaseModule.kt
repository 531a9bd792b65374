/*
 * Gives ViewModels a DescribeRecordingPlaceUseCase backed by the Gazetteer from the graph,
 * creating a new one for each injection because the provider has no scope.
 */
package com.lansavio.presentation.di

import com.lansavio.domain.place.Gazetteer
import com.lansavio.domain.usecase.place.DescribeRecordingPlaceUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

@Module
@InstallIn(ViewModelComponent::class)
object PlaceUseCaseModule {

    @Provides
    fun provideDescribeRecordingPlaceUseCase(
        gazetteer: Gazetteer,
    ): DescribeRecordingPlaceUseCase = DescribeRecordingPlaceUseCase(gazetteer)
}
