package com.lansavio.domain.model

/**
 * What a recording is called: its own name and its category's name, if any, and its mode.
 */
data class RecordingTitle(
    val name: String?,
    val categoryName: String?,
    val mode: RecordingMode,
) {
    /**
     * Build titles through of rather than the constructor, so that names made only of spaces are
     * stored as null.
     */
    companion object {
        /** Trims both names and drops the ones left empty. */
        fun of(name: String?, categoryName: String?, mode: RecordingMode) =
            RecordingTitle(
                name = name?.trim()?.takeIf { it.isNotEmpty() },
                categoryName = categoryName?.trim()?.takeIf { it.isNotEmpty() },
                mode = mode,
            )
    }
}
