package com.lansavio.presentation.mindmap

/** Pairs the chosen theme with the typed root, so both are handled as one page. */
internal fun rootPage(chosen: ThemeFilter, typed: String): Pair<ThemeFilter, String> = chosen to typed
