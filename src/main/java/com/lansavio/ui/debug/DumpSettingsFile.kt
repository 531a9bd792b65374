package com.lansavio.ui.debug

import java.io.File

/** Writes the dumped lines to a file and returns it. */
suspend fun DebugToolsActivity.dumpSettingsFile(lines: List<String>): File =
    FirstRunDebug.write(this, lines)
