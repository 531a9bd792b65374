/*
 * Which portion of a span is meant: whole, start, middle or end.
 */
package com.lansavio.domain.time

internal enum class Position { WHOLE, START, MIDDLE, END }
