package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings

/** Applies the retention rules for a change from [before] to [after]. */
internal fun SettingsViewModel.changeRetention(
    before: AppSettings,
    after: AppSettings,
) = retentionScheduler.followRules(before, after)
