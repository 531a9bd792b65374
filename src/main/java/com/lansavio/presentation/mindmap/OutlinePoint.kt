package com.lansavio.presentation.mindmap

/** One drawn overview point: where it sits and what label it shows. */
data class OutlinePoint(
    val x: Float,
    val y: Float,
    val label: MapBox,
)
