/*
 * Answers nearby-place queries from an index parsed from a bundled asset on first use: placesNear
 * reads the cached index without locking, falls back to load when it is absent, then filters on
 * the default dispatcher.
 */
package com.lansavio.data.place

import android.content.Context
import com.lansavio.domain.place.Gazetteer
import com.lansavio.domain.place.GazetteerPlace
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A gazetteer backed by the bundled list of places.
 *
 * The list is loaded once, on [Dispatchers.IO]; searching runs on [Dispatchers.Default].
 */
@Singleton
class AssetGazetteer @Inject constructor(
    @ApplicationContext private val context: Context,
) : Gazetteer {

    @Volatile private var index: PlaceIndex? = null
    private val loading = Mutex()

    override suspend fun placesNear(latitude: Double, longitude: Double, radiusMeters: Double): List<GazetteerPlace> {
        val places = index ?: load()
        return withContext(Dispatchers.Default) {
            places.placesNear(latitude, longitude, radiusMeters)
        }
    }

    private suspend fun load(): PlaceIndex = loading.withLock {
        // Rechecked under the lock so callers that waited reuse the index another caller just
        // loaded; if reading or parsing throws, index stays null and the next call retries.
        index ?: withContext(Dispatchers.IO) {
            context.assets.open(PlaceFile.ASSET).use { PlaceFile.read(it.readBytes()) }
        }.also { index = it }
    }
}
