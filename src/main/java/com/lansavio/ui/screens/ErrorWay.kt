/*
 * Pairs a label string resource with the RecorderAction it carries.
 */
package com.lansavio.ui.screens

import androidx.annotation.StringRes

internal class ErrorWay(
    @StringRes val label: Int,
    val action: RecorderAction,
)
