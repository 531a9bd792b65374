/*
 * Returns the same path that installedModelPath gives for these settings.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.AppSettings

internal fun SessionDetailsViewModel.searchModelPath(settings: AppSettings): String? =
    installedModelPath(settings)
