package com.lansavio.domain.model

/** One third-party component the app ships and the licence it comes under. */
data class LicenseEntry(
    val id: String,
    val componentName: String,
    val licenseType: String,
    val shortNotice: String,
    /** Where the licence text lives. */
    val primaryUrl: String,
    /** The model's own page, for models. */
    val secondaryUrl: String? = null,
    val githubUrl: String? = null,
    val fullText: String = "",
    val expandedByDefault: Boolean = false,
)
