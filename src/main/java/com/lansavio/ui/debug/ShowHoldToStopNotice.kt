package com.lansavio.ui.debug

import com.lansavio.ui.R
import com.lansavio.ui.design.NoticeState

/** Shows the hold-to-stop notice through [notices]. */
internal suspend fun DebugToolsActivity.showHoldToStopNotice(notices: NoticeState) {
    // The string is resolved on each call, so current resources apply.
    notices.show(getString(R.string.g_rec_hold_to_stop))
}
