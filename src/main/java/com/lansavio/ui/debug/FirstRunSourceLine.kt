package com.lansavio.ui.debug

/** Sets the first-run source to [url], or reports it when null, and returns the line reporting the outcome. */
suspend fun DebugToolsActivity.firstRunSourceLine(url: String?): String =
    FirstRunDebug.setSource(this, url)
