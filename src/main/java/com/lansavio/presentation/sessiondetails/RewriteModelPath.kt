/*
 * Returns installedModelPath's result unchanged, null included, as the model path for rewriting
 * notes.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.AppSettings

internal suspend fun SessionDetailsViewModel.rewriteModelPath(settings: AppSettings): String? =
    installedModelPath(settings)
