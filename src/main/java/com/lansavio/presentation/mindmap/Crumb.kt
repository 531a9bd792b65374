/*
 * Pairs a MapKey with a nullable Int back value.
 */
package com.lansavio.presentation.mindmap

data class Crumb(val key: MapKey, val back: Int?)
