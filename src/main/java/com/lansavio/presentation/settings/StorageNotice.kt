package com.lansavio.presentation.settings

/** A notice about stored data for the settings screen. */
sealed interface StorageNotice {
    /**
     * change defaults to null, so a removal that came without a setting change can leave it out.
     */
    data class Removed(
        val count: Int,
        val bytes: Long,
        /** The setting change that came with the removal, or `null` when there was none. */
        val change: SettingChange? = null,
    ) : StorageNotice

    /** The item is in use right now. */
    data object InUseNow : StorageNotice
}
