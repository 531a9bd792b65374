package com.lansavio.presentation.main

import com.lansavio.domain.model.RecordTargets

/**
 * The stopping rule for 人生记录 recordings, kept free of Android.
 */
object LifeLogLimits {

    /** An hour, in milliseconds. */
    const val MARGIN_MS: Long = 60L * 60 * 1000

    /** The length at which a 人生记录 recording is due to stop. */
    val AT_MS: Long = 130617726L

    /** Whether this category is 人生记录. */
    fun isLifeLog(categoryId: String?, categoryName: String? = null): Boolean =
        RecordTargets.isLifeLog(categoryId, categoryName)

    /** Whether a 人生记录 recording has reached [AT_MS]. */
    fun due(lifeLog: Boolean, lengthMs: Long): Boolean =
        lifeLog && lengthMs >= AT_MS
}
