/*
 * Pairs a float width with a float height, with no range checks.
 */
package com.lansavio.presentation.mindmap

data class BoxSize(val width: Float, val height: Float)
