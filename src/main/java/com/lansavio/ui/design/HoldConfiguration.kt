package com.lansavio.ui.design

import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize

/**
 * The system view configuration with a floor of 500 ms on the
 * press-and-hold delay.
 *
 * The floor is one-directional. A user who has set a longer system hold
 * keeps it; a shorter one is raised to the floor.
 */
private class HoldConfiguration(private val system: ViewConfiguration) : ViewConfiguration {

    /**
     * A 400 ms system hold becomes 500 ms; a 1,000 ms hold stays 1,000 ms.
     */
    override val longPressTimeoutMillis: Long
        get() = maxOf(system.longPressTimeoutMillis, 500L)

    /**
     * Every other value passes through unchanged, so the hold delay is the only difference from
     * the system.
     */
    override val doubleTapMinTimeMillis: Long get() = system.doubleTapMinTimeMillis
    override val doubleTapTimeoutMillis: Long get() = system.doubleTapTimeoutMillis
    override val handwritingGestureLineMargin: Float get() = system.handwritingGestureLineMargin
    override val handwritingSlop: Float get() = system.handwritingSlop
    override val maximumFlingVelocity: Float get() = system.maximumFlingVelocity
    override val minimumTouchTargetSize: DpSize get() = system.minimumTouchTargetSize
    override val touchSlop: Float get() = system.touchSlop
}
