/*
 * Pairs the bytes needed with the bytes free, to report a lack of space.
 */
package com.lansavio.domain.firstrun

data class SpaceShortfall(val neededBytes: Long, val freeBytes: Long)
