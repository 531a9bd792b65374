/*
 * Resolves the given string resource id and posts it as a notice.
 */
package com.lansavio.ui.debug

import com.lansavio.ui.design.NoticeState

internal suspend fun showRecordingLanguageNotice(
    notices: NoticeState,
    activity: DebugToolsActivity,
    notice: Int,
) = notices.show(activity.getString(notice))
