/*
 * Resolves the recording-as string resource with the category's name filled in and posts it
 * through the notice state.
 */
package com.lansavio.ui.debug

import com.lansavio.domain.model.RecordingCategory
import com.lansavio.ui.R
import com.lansavio.ui.design.NoticeState

internal suspend fun showRecordingCategoryNotice(
    notices: NoticeState,
    activity: DebugToolsActivity,
    category: RecordingCategory,
) = notices.show(activity.getString(R.string.g_rec_recording_as, category.name))
