/*
 * Hilt module in the singleton component binding each place-domain interface to its
 * implementation, so consumers inject Gazetteer, PhoneCountry and LocationSource instead of
 * concrete classes.
 */
package com.lansavio.data.place

import com.lansavio.domain.place.Gazetteer
import com.lansavio.domain.place.LocationSource
import com.lansavio.domain.place.PhoneCountry
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class PlaceModule {

    @Binds
    abstract fun bindGazetteer(impl: AssetGazetteer): Gazetteer

    @Binds
    abstract fun bindPhoneCountry(impl: AndroidPhoneCountry): PhoneCountry

    @Binds
    abstract fun bindLocationSource(impl: AndroidLocationSource): LocationSource
}
