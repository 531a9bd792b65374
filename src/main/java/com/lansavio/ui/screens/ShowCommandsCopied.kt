package com.lansavio.ui.screens

import com.lansavio.ui.design.NoticeState

/** Shows the "commands copied" notice. */
internal suspend fun showCommandsCopied(notices: NoticeState, commandsCopied: String) {
    // The caller supplies the text, so it is shown exactly as passed.
    notices.show(commandsCopied)
}
