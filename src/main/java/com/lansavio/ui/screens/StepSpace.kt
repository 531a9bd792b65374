package com.lansavio.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Room for a setup step: whether it is laid out compact, and the viewport it was measured in. */
class StepSpace(val compact: Boolean, val viewport: Dp) {
    /** From a measured [height] in dp; an unbounded height leaves the viewport unbounded. */
    constructor(height: Float, constraintBounded: Boolean, compact: Boolean) :
        this(compact, if (constraintBounded) height.dp else Dp.Infinity)
}
