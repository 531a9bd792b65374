package com.lansavio.domain.settings

/** where the quick key now points */
enum class QuickKeyBinding {
    SET_UP, NOT_SET_UP, OTHER_APP, UNKNOWN;

    companion object {
        /** the gesture value our own binding uses */
        const val MY_KEY_GESTURE = 2

        fun of(read: KeyRead?, lastPressAtMs: Long?, setUpByHand: Boolean, applicationId: String): QuickKeyBinding = when {
            // With nothing readable, a past press or a setup by hand counts as set up; without
            // either, it is unknown.
            read == null || read.tapApp == null -> if (lastPressAtMs == null && !setUpByHand) UNKNOWN else SET_UP
            read.tapApp.isBlank() -> NOT_SET_UP
            // The trailing slash keeps another application id that starts with this one from
            // matching.
            !read.tapApp.contains("component=$applicationId/") -> OTHER_APP
            // a remapped gesture is not something we set up
            read.gesture != null && read.gesture != MY_KEY_GESTURE -> NOT_SET_UP
            else -> SET_UP
        }
    }
}
