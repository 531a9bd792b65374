/*
 * Gathers the first-run preferences file name and its keys as compile-time constants, so every
 * reader and writer of these settings uses the same strings.
 */
package com.lansavio.data.firstrun

/** The first-run prefs file's key names. */
object FirstRunPrefs {
    /**
     * FILE names the file itself; every other constant is a key stored inside it.
     */
    const val FILE = "onboarding_prefs"
    const val STAGE = "stage"
    const val STAGE_AT = "stage_at"
    const val CONSENT_AT = "consent_at"
    const val PLAN = "plan"
    const val MICROPHONE = "microphone"
    const val USER_PAUSED = "user_paused"
    const val MALAYALAM_WANTED = "malayalam_wanted"
    const val ONBOARDING_COMPLETE = "onboarding_complete"
    const val MOBILE_OK_FOR_SPEECH = "mobile_ok_for_speech"
    const val MOBILE_OK_PARTS = "mobile_ok_parts"
    const val FIRST_RECORDING_SAVED = "first_recording_saved"
    const val LOOKED_AROUND = "looked_around"
    const val AI_DOWNLOAD_STARTED = "ai_download_started"
}
