package com.lansavio.data.firstrun

import android.content.Context
import android.os.StatFs
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.SpaceShortfall
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Free space for the storage question, read from the filesystem.
 */
@Singleton
public class StorageCheck @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Free bytes in app-private external storage when there is any, else internal. */
    public fun freeBytes(): Long {
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // is then measured instead.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        return try {
            StatFs(dir.path).availableBytes
        } catch (e: IllegalArgumentException) {
            // A path StatFs cannot read counts as no space.
            0L
        }
    }

    /**
     * Both the fit test and the needed figure come from FirstRunPlan, so this answer always agrees
     * with its rule.
     */
    public companion object {
        /** Null when the payload fits, else the space needed against what is free. */
        public fun shortfall(freeBytes: Long, payloadBytes: Long): SpaceShortfall? = if (FirstRunPlan.fits(freeBytes, payloadBytes)) null
        else SpaceShortfall(neededBytes = FirstRunPlan.neededSpace(payloadBytes), freeBytes = freeBytes)
    }
}
