package com.lansavio.data.device

import android.app.ActivityManager
import android.content.Context
import com.lansavio.domain.model.LlmModelVariant
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Picks the notes model that suits this phone's memory. */
@Singleton
class DeviceTierDetector @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** The smaller model below [LOW_END_TOTAL_BYTES] of RAM, the default one otherwise. */
    fun detectRecommendedVariant(): LlmModelVariant {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return if (info.totalMem in 1 until LOW_END_TOTAL_BYTES) LlmModelVariant.IQ4_NL else LlmModelVariant.Q8_0
    }

    private companion object {
        const val LOW_END_TOTAL_BYTES = 6L * 1024 * 1024 * 1024
    }
}
