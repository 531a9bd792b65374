/*
 * Pairs a CopyRes label with its StripTap action; quiet defaults false.
 */
package com.lansavio.ui.screens

data class StripPill(val label: CopyRes, val tap: StripTap, val quiet: Boolean = false)
