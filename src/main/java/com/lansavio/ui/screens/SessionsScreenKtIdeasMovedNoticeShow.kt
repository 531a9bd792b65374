/*
 * Builds a suspending coroutine block that, when run, shows the given text through the notice
 * state.
 */
package com.lansavio.ui.screens

import com.lansavio.ui.design.NoticeState

import kotlinx.coroutines.CoroutineScope

internal fun ideasMovedNoticeShow(
    notices: NoticeState,
    text: String,
): suspend CoroutineScope.() -> Unit = {
    notices.show(text)
}
