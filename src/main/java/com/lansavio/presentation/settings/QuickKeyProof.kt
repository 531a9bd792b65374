package com.lansavio.presentation.settings

/** Whether the recent activity proves the quick key is set up. */
data class QuickKeyProof(
    /** When the quick key was last pressed, or null if it never has been. */
    val lastPressAtMs: Long? = null,
    /** The user confirmed they assigned the key by hand. */
    val setUpByHand: Boolean = false,
)
