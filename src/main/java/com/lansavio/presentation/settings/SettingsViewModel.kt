package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.usecase.audio.AudioRetentionScheduler

/**
 * Tells the scheduler the new retention days when either the compress
 * or the delete days changed.
 */
fun AudioRetentionScheduler.followRules(before: AppSettings, after: AppSettings) {
    // Both days are sent when either changes; for example, compress 7→14 with delete unchanged at
    // 30 calls rulesChanged(14, 30).
    if (
        after.audioCompressAfterDays != before.audioCompressAfterDays ||
        after.audioDeleteAfterDays != before.audioDeleteAfterDays
    ) {
        rulesChanged(after.audioCompressAfterDays, after.audioDeleteAfterDays)
    }
}
