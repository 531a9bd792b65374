package com.lansavio.presentation.mindmap

/** A computed layout: the topic boxes, their outline points and the bottom edge of the drawn content. */
data class Outline(val topics: List<MapBox>, val points: List<List<OutlinePoint>>, val bottom: Float)
