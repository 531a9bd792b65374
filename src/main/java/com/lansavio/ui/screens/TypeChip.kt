package com.lansavio.ui.screens

/**
 * A note's type chip: what opening it does, whether it opens on hold, and
 * the hint shown on hold.
 */
private class TypeChip(val open: () -> Unit, val holdToOpen: Boolean, val onHoldHint: () -> Unit)
