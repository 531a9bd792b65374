package com.lansavio.presentation.main

/**
 * State of the user's chosen on-device model for live notes.
 */
enum class LlmStatus {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal-based comparisons.
     */
    Loading,
    Ready,
    Off,
    Missing,
    Unavailable,
}
