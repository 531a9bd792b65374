package com.lansavio.presentation.firstrun

/**
 * The ways the first-run download can be quiet.
 */
enum class FirstRunQuiet {

    WAIT_FOR_WIFI,

    PAUSE,

    CONTINUE,

    TRY_NOW,

    LOOK_AROUND,
}
