package com.lansavio.ui.screens

import com.lansavio.domain.firstrun.FirstRunPart

/** The percent the screen reader announces, and the part it belongs to. */
data class SpokenBar(
    val ten: Int,
    val part: FirstRunPart,
) {
    /** Keeps this bar while the spoken percent is unchanged, so no new announcement is made. */
    fun next(percent: Int, part: FirstRunPart) =
        if (spokenPercent(percent) == ten) this else of(percent, part)

    companion object {
        // Stores the spoken percent rather than the raw one, so next() compares like with like.
        fun of(percent: Int, part: FirstRunPart) = SpokenBar(spokenPercent(percent), part)
    }
}
