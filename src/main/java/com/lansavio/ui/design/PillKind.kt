package com.lansavio.ui.design

/** The visual style of a pill. */
enum class PillKind { Filled, Outline, Quiet }
