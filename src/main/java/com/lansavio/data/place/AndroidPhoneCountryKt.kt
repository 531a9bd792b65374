@file:JvmName("AndroidPhoneCountryKt")

package com.lansavio.data.place

import java.util.Locale

/** The first of the reported countries that is a two-letter code. */
internal fun firstCountryCode(reported: Sequence<String?>): String? =
    reported
        .map { it?.trim()?.uppercase(Locale.ROOT) }
        .firstOrNull { it != null && it.length == 2 && it.all { c -> c in 'A'..'Z' } }
