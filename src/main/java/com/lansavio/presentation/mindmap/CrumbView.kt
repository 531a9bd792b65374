/*
 * Bundles a display MapLabel with a nullable back value and its MapKey.
 */
package com.lansavio.presentation.mindmap

data class CrumbView(val label: MapLabel, val back: Int?, val key: MapKey)
