/*
 * Units an offset can be counted in, from minutes up to years.
 */
package com.lansavio.domain.time

internal enum class OffsetUnit { MINUTE, HOUR, DAY, WEEK, FORTNIGHT, MONTH, YEAR }
