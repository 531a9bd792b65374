/*
 * True when either flag, gated or finishing, is set.
 */
package com.lansavio.presentation.sessiondetails

private class GateOrFinishingLambda {
    suspend operator fun invoke(
        gated: Boolean,
        finishing: Boolean,
    ): Boolean = gated || finishing
}
