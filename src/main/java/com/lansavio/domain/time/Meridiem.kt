/*
 * Marks a clock hour as before or after noon.
 */
package com.lansavio.domain.time

internal enum class Meridiem { AM, PM }
