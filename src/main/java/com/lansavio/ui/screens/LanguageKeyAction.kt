package com.lansavio.ui.screens

/**
 * The action that switches the transcription language.
 *
 * `holdToSwitch` asks for a hold instead of a tap.
 */
private class LanguageKeyAction(
    val switch: () -> Unit,
    val holdToSwitch: Boolean,
    val onHoldHint: () -> Unit,
)
