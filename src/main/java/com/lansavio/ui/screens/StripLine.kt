/*
 * One line of strip text; ink is set on the main message lines.
 */
package com.lansavio.ui.screens

data class StripLine(val text: CopyRes, val ink: Boolean = false)
