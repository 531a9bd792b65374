/*
 * Returns installedModelPath's result unchanged, null included, as the model path for making text
 * again.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.AppSettings

internal suspend fun SessionDetailsViewModel.makeAgainModelPath(settings: AppSettings): String? =
    installedModelPath(settings)
