package com.lansavio.ui.screens

/** A string resource and the numbers it is formatted with. */
data class StatusLineRes(val text: Int, val args: List<Int> = emptyList())
