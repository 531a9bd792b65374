package com.lansavio.ui.debug

import com.lansavio.ui.R
import com.lansavio.ui.design.NoticeState

/** Shows the hold-to-change notice through [notices]. */
internal suspend fun DebugToolsActivity.showHoldToChangeNotice(notices: NoticeState) {
    // Text is looked up at call time from the activity's resources.
    notices.show(getString(R.string.g_rec_hold_to_change))
}
