package com.lansavio.ui.design

/** An optional extra action: its label, whether it is enabled, and its click handler. */
class PillAction(
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
