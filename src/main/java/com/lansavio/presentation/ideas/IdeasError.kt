package com.lansavio.presentation.ideas

/**
 * Why the screen could not be trusted, and which gesture it was.
 */
enum class IdeasError {
    /** The list itself could not be shown. */
    Load,

    /** A change to an idea could not be made. */
    Change,
}
