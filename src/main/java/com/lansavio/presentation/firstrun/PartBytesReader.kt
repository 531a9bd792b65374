/*
 * Wraps the file store's byte count for a part as a plain (FirstRunPart) -> Long function for
 * callers.
 */
package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.FirstRunFiles
import com.lansavio.domain.firstrun.FirstRunPart

/** Reads a part's on-disk size. */
internal class PartBytesReader(
    private val files: FirstRunFiles,
) : (FirstRunPart) -> Long {
    override fun invoke(part: FirstRunPart): Long = files.bytes(part)
}
