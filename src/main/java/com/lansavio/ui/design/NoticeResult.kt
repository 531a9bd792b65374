package com.lansavio.ui.design

/** How a notice was answered. */
enum class NoticeResult {
    /** No action was taken, or another notice took the slot. */
    Dismissed,

    /** The caller's labelled action was chosen. */
    ActionPerformed,
}
