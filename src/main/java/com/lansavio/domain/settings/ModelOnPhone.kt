package com.lansavio.domain.settings

/** One model taking up space on the phone. */
data class ModelOnPhone(
    val ref: ModelRef,
    val bytes: Long,
    /** [ModelCleanup.unused] only ever plans models where this is true. */
    val whole: Boolean,
)
