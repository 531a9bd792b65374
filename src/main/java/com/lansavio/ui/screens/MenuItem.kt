package com.lansavio.ui.screens

/** One menu entry: its text plus an optional supporting line. */
internal class MenuItem(
    val text: String,
    val onClick: () -> Unit,
    val supporting: String? = null,
    val enabled: Boolean = true,
)
