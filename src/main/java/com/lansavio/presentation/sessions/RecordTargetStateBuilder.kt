/*
 * Builds the record target state by resolving the home category against the given categories and
 * turning the configured translation language into a translation target.
 */
package com.lansavio.presentation.sessions

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.RecordRequest
import com.lansavio.domain.model.RecordTargets
import com.lansavio.domain.model.RecordingCategory

/**
 * The home language is passed through usableWith with the malayalam flag, and that flag is also
 * stored in the state.
 */
internal fun buildRecordTargetState(
    categories: List<RecordingCategory>,
    settings: AppSettings,
    malayalam: Boolean
): SessionsViewModel.RecordTargetState = SessionsViewModel.RecordTargetState(
    categories,
    RecordTargets.resolve(settings.homeCategoryId, categories),
    RecordRequest.translationTarget(settings.translationTargetLanguage),
    settings.homeLanguage.usableWith(malayalam),
    malayalam
)
