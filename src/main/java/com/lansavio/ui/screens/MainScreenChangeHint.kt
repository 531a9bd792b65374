/*
 * Suspends while the notice state shows the change hint text.
 */
package com.lansavio.ui.screens

import com.lansavio.ui.design.NoticeState

suspend fun showChangeHint(notices: NoticeState, changeHint: String) {
    notices.show(changeHint)
}
