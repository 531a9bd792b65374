/*
 * Pairs a message string resource with an optional ErrorWay action.
 */
package com.lansavio.ui.screens

import androidx.annotation.StringRes

internal class ErrorCopy(
    @StringRes val text: Int,
    val way: ErrorWay?,
)
