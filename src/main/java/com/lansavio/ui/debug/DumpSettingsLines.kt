package com.lansavio.ui.debug

import com.lansavio.domain.model.AppSettings

/** The lines describing what the first run would see with these settings. */
suspend fun DebugToolsActivity.dumpSettingsLines(
    settings: AppSettings
): List<String> = FirstRunDebug.dump(this, settings, modelDownloadManager)
