package com.lansavio.presentation.firstrun

/**
 * Reasons the title strip holds still; [needsHim] marks those that need the user.
 */
enum class StripHold(val needsHim: Boolean) {
    RECORDING(needsHim = false),
    NO_CONNECTION(needsHim = false),
    WAITING_FOR_WIFI(needsHim = true),
    BLOCKED(needsHim = true),
    NOT_ENOUGH_SPACE(needsHim = true),
    SERVER(needsHim = false),
    /**
     * A first damage needs nothing from the user, but DAMAGED does.
     */
    DAMAGED_ONCE(needsHim = false),
    DAMAGED(needsHim = true),
    PAUSED(needsHim = true),
}
