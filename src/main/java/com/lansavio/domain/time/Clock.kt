/*
 * A time of day as hour, minute and second, with an optional meridiem and two flags.
 */
package com.lansavio.domain.time

internal data class Clock(val hour: Int, val minute: Int, val second: Int = 0, val meridiem: Meridiem? = null, val fixed: Boolean = false, val midnight: Boolean = false)
