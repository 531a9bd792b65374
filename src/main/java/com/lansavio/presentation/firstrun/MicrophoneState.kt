package com.lansavio.presentation.firstrun

/**
 * What the microphone prompt was last answered with.
 */
enum class MicrophoneState {
    NOT_ALLOWED,
    ALLOWED,
    REFUSED_ONCE,

    /** Android is not going to ask again. The settings screen is the way through. */
    REFUSED_FOR_GOOD,
    ;

    companion object {
        /**
         * A refusal straight after NOT_ALLOWED or ALLOWED is always REFUSED_ONCE, whatever
         * canAskAgain says. Only a repeat refusal can become REFUSED_FOR_GOOD.
         */
        fun answered(previous: MicrophoneState, granted: Boolean, canAskAgain: Boolean): MicrophoneState = when {
            granted -> ALLOWED
            // The first refusal is never taken as final.
            previous != NOT_ALLOWED && previous != ALLOWED ->
                if (canAskAgain) REFUSED_ONCE else REFUSED_FOR_GOOD
            else -> REFUSED_ONCE
        }

        /** Re-reads the answer after the screen has been away. */
        fun reread(previous: MicrophoneState, granted: Boolean): MicrophoneState = when {
            granted -> ALLOWED
            // Taken away while the screen was gone, so the next refusal counts as a first one.
            previous == ALLOWED -> NOT_ALLOWED
            else -> previous
        }
    }
}
