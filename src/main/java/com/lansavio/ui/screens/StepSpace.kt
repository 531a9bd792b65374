package com.lansavio.ui.screens

import androidx.compose.ui.unit.Dp

/** Room for a setup step: whether it is laid out compact, and the viewport it was measured in. */
class StepSpace(val compact: Boolean, val viewport: Dp)
