package com.lansavio.feature.stt.datasource

import android.util.Log
import com.lansavio.data.monitor.SystemProperty
import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.flow.first

/** The current settings, paired with the mic switches read from system properties. */
suspend fun captureSettings(source: SherpaOnnxDataSource): Pair<AppSettings, MicSwitches?> {
    // Takes one snapshot. This waits for the first emission, and later settings changes are not
    // seen.
    val settings = source.settingsRepository.settings.first()
    // MicSwitches may be null. Warnings are logged under the data source's tag.
    val debug = MicSwitches.forCapture(source.debuggable, { SystemProperty.read(it) }) {
        Log.w("SherpaOnnxDataSource", it)
    }
    return settings to debug
}
