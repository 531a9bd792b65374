/*
 * Pairs the text shown on screen with a separate text to be spoken.
 */
package com.lansavio.ui.screens

private class FinishingText(
    val shown: String,
    val spoken: String,
)
