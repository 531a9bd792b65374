package com.lansavio.ui.screens

import com.lansavio.domain.firstrun.FirstRunScreen

/**
 * Names for compose-test finders.
 *
 * Tags, not text: the copy changes with phrasing and translation, and
 * a test that looks for a sentence breaks when a word changes.
 */
object FirstRunTags {
    /**
     * Tests find nodes by these values, so renaming one breaks every finder that uses it.
     */
    const val GET_READY = "fr_screen_1"
    const val GETTING_READY = "fr_screen_2"
    const val PRIMARY = "fr_primary"
    const val OUTLINE = "fr_outline"
    const val STRIP = "fr_strip"
    const val MALAYALAM = "fr_malayalam"
    /** The one secondary action a screen has. */
    const val QUIET = "fr_quiet"

    /**
     * Same split as firstRunCopy: GET_READY is screen 1, and every other screen is screen 2.
     */
    fun root(screen: FirstRunScreen): String =
        if (screen == FirstRunScreen.GET_READY) GET_READY else GETTING_READY
}
