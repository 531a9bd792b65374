/*
 * True exactly when installedModelPath returns a non-null path for these settings.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.AppSettings

internal suspend fun SessionDetailsViewModel.installedModelPresent(settings: AppSettings) =
    installedModelPath(settings) != null
