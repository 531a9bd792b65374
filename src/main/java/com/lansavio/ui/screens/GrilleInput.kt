package com.lansavio.ui.screens

/**
 * Only callbacks and flags are held. splits stays off unless a caller sets it.
 */
private class GrilleInput(
    val onClick: () -> Unit,
    /** Tap starts, hold stops. */
    val holdToStop: Boolean,
    val onHoldHint: () -> Unit,
    val splits: Boolean = false,
)
