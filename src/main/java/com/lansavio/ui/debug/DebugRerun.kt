package com.lansavio.ui.debug

/**
 * The temperature to use: [asString] when present, otherwise the float extra when there is one,
 * otherwise null.
 */
fun temperatureExtra(
    asString: String?,
    hasExtra: Boolean,
    asFloat: () -> Float,
): String? = asString ?: if (hasExtra) asFloat().toString() else null
