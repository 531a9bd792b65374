package com.lansavio.ui.screens

/**
 * What the "remember where you recorded" row should look like right now — pure data, no Compose.
 *
 * Split out of the composable so the rules that decide it are simple to keep correct and easy to
 * read. The row itself simply displays what this returns.
 *
 * Fields:
 *  - [checked]         —   Whether the row shows a tick.
 *  - [note]            —   The note shown with the row, if any — see [SavePlaceNote].
 */
internal data class SavePlaceRowState(
    val checked: Boolean,
    val note: SavePlaceNote,
) {
    /**
     * Order matters. Permission is checked first, so a saved preference never ticks the row
     * without it. The preference comes before location, so an opted-out user never sees the
     * location-off note. Location-off wins over approximate, so the row carries at most one note.
     * For example, savePlace=true, APPROXIMATE, locationOn=false gives ticked with LOCATION_OFF.
     */
    companion object {
        /**
         * Work out the row for a given situation.
         *
         * @param savePlace      the user's own preference, as they set it.
         * @param access         how much location permission has been granted.
         * @param locationOn     whether system location is switched on.
         * @param refused        true once the permission dialog has reported a refusal.
         */
        fun of(
            savePlace: Boolean,
            access: LocationAccess,
            locationOn: Boolean,
            refused: Boolean,
        ): SavePlaceRowState = when {
            // No permission: the row cannot be ticked, whatever the preference says. If a
            // refusal has been reported, say so.
            access == LocationAccess.NONE -> SavePlaceRowState(
                checked = false,
                note = if (refused) SavePlaceNote.REFUSED else SavePlaceNote.NONE,
            )

            // The user does not want places remembered: leave it off, and say nothing.
            !savePlace -> SavePlaceRowState(checked = false, note = SavePlaceNote.NONE)

            // Permission is granted but the phone's own location is off: keep the tick and say
            // that location is off.
            !locationOn -> SavePlaceRowState(checked = true, note = SavePlaceNote.LOCATION_OFF)

            // Only a rough fix is allowed: say so.
            access == LocationAccess.APPROXIMATE ->
                SavePlaceRowState(checked = true, note = SavePlaceNote.APPROXIMATE)

            // Working as asked.
            else -> SavePlaceRowState(checked = true, note = SavePlaceNote.NONE)
        }
    }
}
