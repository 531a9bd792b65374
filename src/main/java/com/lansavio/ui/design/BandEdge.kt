package com.lansavio.ui.design

/** Which window edge a [CameraBand] pins. */
enum class BandEdge { TOP, BOTTOM, LEFT, RIGHT }
