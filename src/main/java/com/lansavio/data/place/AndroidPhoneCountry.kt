package com.lansavio.data.place

import android.content.Context
import android.telephony.TelephonyManager
import com.lansavio.domain.place.PhoneCountry
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.sequences.sequence

/**
 * The country of the phone from TelephonyManager: the SIM's country first,
 * the current network's country second.
 */
class AndroidPhoneCountry @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : PhoneCountry {

    override fun code(): String? {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // The sequence is lazy, so the network's country is read only when the SIM's is missing or
        // not two letters.
        return firstCountryCode(sequence {
                // runCatching turns a throwing read into null, and firstCountryCode skips nulls.
                yield(runCatching { telephony?.simCountryIso }.getOrNull())
                yield(runCatching { telephony?.networkCountryIso }.getOrNull())
            },
        )
    }
}
