/*
 * Holds an optional tapApp string and an optional gesture number.
 */
package com.lansavio.domain.settings

data class KeyRead(val tapApp: String?, val gesture: Int?)
