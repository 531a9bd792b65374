package com.lansavio.data.finishing

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.repository.FinishingModelRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Repository for whether the finishing model is used after a recording
 * stops. Kept in its own DataStore file.
 *
 * Defaults to **on**.
 */
@Singleton
class DataStoreFinishingModelRepository(
    private val dataStore: DataStore<Preferences>,
    private val modelFile: () -> String?,
    /**
     * Optional higher-tier finishing model (qwen3:8b). When present it leads
     * the returned list, ahead of [modelFile].
     *
     * Resolved *at generation time* (like [modelFile]), not fixed here.
     */
    private val biggerModelFile: () -> String? = { null },
) : FinishingModelRepository {

    // Hilt builds through this constructor, which supplies the real store and download-manager
    // paths.
    @Inject
    constructor(
        @ApplicationContext context: Context,
        modelDownloadManager: ModelDownloadManager,
    ) : this(
        context.finishingModelDataStore,
        {
            // The lambda runs on every call, so the path is looked up when it is needed rather
            // than once here.
            modelDownloadManager.getLlmModelPath(
                modelConfigForVariant(LlmModelVariant.GEMMA4_E2B_Q4_0).llmFilename
            )
        },
        {
            modelDownloadManager.getLlmModelPath(
                modelConfigForVariant(LlmModelVariant.QWEN3_8B_Q4).llmFilename
            )
        },
    )

    override fun observeEnabled(): Flow<Boolean> =
        dataStore.data
            // An unreadable stored value falls back to the default.
            .catch { exception ->
                if (exception is IOException) {
                    Log.w(TAG, "Finishing model choice unreadable, using the default", exception)
                    // Empty preferences have no ENABLED key, so the map below yields
                    // DEFAULT_ENABLED (on).
                    emit(emptyPreferences())
                } else {
                    // Only IOException falls back; any other failure reaches the collector.
                    throw exception
                }
            }
            .map { prefs -> prefs[Keys.ENABLED] ?: DEFAULT_ENABLED }

    override suspend fun setEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.ENABLED] = enabled }
    }

    override suspend fun enabledModelPath(): String? {
        // first() reads the current choice once; when disabled, no model path is looked up.
        if (!observeEnabled().first()) return null

        // The model-path lookup touches storage, so it runs on IO.
        val path = withContext(Dispatchers.IO) { modelFile() }

        return path
    }

    override suspend fun enabledModelPaths(): List<String> {
        // Mirrors enabledModelPath, with the bigger model first when present.
        if (!observeEnabled().first()) return emptyList()
        val paths = withContext(Dispatchers.IO) {
            // listOfNotNull drops a null bigger path, so the list holds one or two entries, the
            // bigger one first when present.
            listOfNotNull(biggerModelFile(), modelFile())
        }
        return paths
    }

    private object Keys {
        /**
         * Renaming this key string orphans stored choices, so every user reads DEFAULT_ENABLED
         * again.
         */
        val ENABLED = booleanPreferencesKey("gemma4_e2b_after_stop")
    }

    companion object {
        private const val TAG = "LansavioFinishingModel"

        const val DEFAULT_ENABLED = true
    }
}

/**
 * A corrupt file is replaced with empty preferences, so every finishing-model value falls back to
 * its default and reads do not fail.
 */
internal val finishingModelCorruptionHandler = ReplaceFileCorruptionHandler<Preferences> { _ ->
    emptyPreferences()
}

private val Context.finishingModelDataStore by preferencesDataStore(
    name = "finishing_model",
    corruptionHandler = finishingModelCorruptionHandler
)
