package com.lansavio.presentation.main

import com.lansavio.domain.model.AppSettings

/** Resolves the on-disk path of the live-recording model. */
interface AiModelPaths {
    /** The file path of [settings]'s live model, or null when it can't be resolved. */
    suspend fun livePath(settings: AppSettings): String?
}
