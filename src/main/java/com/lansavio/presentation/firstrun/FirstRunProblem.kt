package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.SpaceShortfall

/**
 * Why the first-run download has stopped, and whether it needs the user to act before it can go on.
 */
sealed interface FirstRunProblem {

    /**
     * Whether the user has to tap something before the download can continue.
     */
    val needsTap: Boolean

    /**
     * The three connection problems need no tap, so the download can go on once the network or
     * server is back.
     */
    data object NoConnection : FirstRunProblem {override val needsTap = false}

    data object WaitingForWifi : FirstRunProblem {override val needsTap = false}

    data object ServerNotAnswering : FirstRunProblem {override val needsTap = false}

    /**
     * The device does not have room for the download; [space] tells how much is missing.
     */
    data class NotEnoughSpace(val space: SpaceShortfall) : FirstRunProblem {override val needsTap = true}

    data object Blocked : FirstRunProblem { override val needsTap = true }

    /**
     * A part's files were found damaged.
     *
     * @param again whether this part was found damaged before; only then does the user have to tap.
     */
    data class Damaged(val again: Boolean) : FirstRunProblem {
        /**
         * This is a getter, so it always follows again: a first damage goes on without a tap, and
         * a repeat waits for the user.
         */
        override val needsTap get() = again
    }
}
