package com.lansavio.domain.firstrun

/**
 * How far through settling in the user is.
 */
enum class FirstRunStage {
    /**
     * Stored by name, so renaming an entry sends old stored values to DONE or GET_READY.
     */
    GET_READY,
    DOWNLOADING,
    READY,
    DONE;

    companion object {
        /**
         * The stage stored under [name]; when nothing matches, [DONE] for a user
         * who already finished onboarding and [GET_READY] otherwise.
         */
        fun stored(name: String?, onboardingComplete: Boolean): FirstRunStage =
            entries.firstOrNull { it.name == name }
                ?: if (onboardingComplete) DONE else GET_READY
    }
}
