package com.lansavio.domain.settings

/** What is running on the phone right now; the input to whether a model may be removed. */
data class ModelActivity(
    val recording: Boolean = false,
    val finishing: Boolean = false,
    val transcribingAgain: Boolean = false,
    val aiWork: Boolean = false,
    val downloading: Set<ModelRef> = emptySet(),
)
