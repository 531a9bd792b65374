package com.lansavio.service.reminders

import android.content.Intent

/** How each of a reboot and an app update resumes finishing. */
enum class FinishingResume(
    /** Whether a foreground service may be started for this resume. */
    val mayStartForeground: Boolean,
    /** Whether this resume schedules a wake. */
    val schedulesWake: Boolean,
) {
    /** At boot no foreground service is started; a wake is scheduled instead. */
    BOOT(mayStartForeground = false, schedulesWake = true),

    /** After `ACTION_MY_PACKAGE_REPLACED` a foreground service may be started directly. */
    UPDATE(mayStartForeground = true, schedulesWake = false),

    ;

    companion object {
        /**
         * Any other action, null included, gives null, so callers can ignore broadcasts that are
         * not a reboot or an update.
         */
        fun of(action: String?): FinishingResume? = when (action) {
            // A boot resume never starts a foreground service; it schedules a wake instead.
            Intent.ACTION_BOOT_COMPLETED -> BOOT
            Intent.ACTION_MY_PACKAGE_REPLACED -> UPDATE
            else -> null
        }
    }
}
