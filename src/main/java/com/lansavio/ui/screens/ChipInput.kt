/*
 * Declares the two input kinds, TAP and HOLD, as enum constants.
 */
package com.lansavio.ui.screens

enum class ChipInput { TAP, HOLD }
