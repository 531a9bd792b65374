package com.lansavio.data.monitor

import android.content.Context
import android.util.Log

/**
 * Returns the native heap to the kernel when a model is released.
 *
 * In a debuggable app the switch is `debug.lansavio.mem.purge`:
 *  - on and unset are identical, so what ships is what runs with the switch on;
 *  - off skips the purge;
 *  - any other value, or a property that can't be read, is warned about and purges anyway.
 *
 * A purge that fails is warned about and never thrown.
 */
class ReleasePurge(
    private val debuggable: Boolean,
    private val read: (String) -> String?,
    private val warn: (String) -> Unit,
    private val heap: NativeHeap?,
) {
    /**
     * What [plan] decided: purge through [owner], leave the heap alone, or nothing to purge.
     */
    sealed interface Plan {
        /**
         * Nested in ReleasePurge, so it can reach the private purge; a purge can only be had from
         * a plan that chose it.
         */
        class Purging(private val owner: ReleasePurge) : Plan {
            fun purge(model: String): Purge = owner.purge(model)
        }
        data object Off : Plan
        data object Skip : Plan
    }

    fun plan(): Plan {
        // Checked before the property, so a ReleasePurge without a heap never reads the property
        // or warns.
        if (heap == null) return Plan.Skip
        // Outside debuggable apps the property is never read and the heap is always purged.
        if (!debuggable) return Plan.Purging(this)
        // Trimmed and lowercased, so " On " counts as on; an unset property reads as the empty
        // string.
        when (val text = read(PROPERTY)?.trim()?.lowercase()) {
            "on", "" -> Unit
            "off" -> return Plan.Off
            null -> warn("Ignoring $PROPERTY: the property can't be read")
            else -> warn("Ignoring $PROPERTY=$text: not on or off")
        }
        return Plan.Purging(this)
    }

    /**
     * Purges through [heap], warning with [model]'s name when nothing was given back.
     */
    private fun purge(model: String): Purge {
        val heap = heap ?: return Purge.NONE
        // Only RuntimeException and LinkageError, such as a native method that can't be linked,
        // become warnings; any other Error still propagates.
        val purged = try {
            heap.purge()
        } catch (e: RuntimeException) {
            warn("Native heap not purged after the release of $model: ${e.javaClass.simpleName}")
            return Purge.NONE
        } catch (e: LinkageError) {
            warn("Native heap not purged after the release of $model: ${e.javaClass.simpleName}")
            return Purge.NONE
        }
        if (purged == Purge.NONE) warn(
            "Native heap not purged after the release of $model: mallopt knows neither M_PURGE_ALL nor M_PURGE"
        )
        return purged
    }

    companion object {
        private const val TAG = "LansavioLoads"

        const val PROPERTY = "debug.lansavio.mem.purge"

        fun forApp(context: Context, heap: NativeHeap): ReleasePurge = ReleasePurge(
            debuggable = context.applicationInfo.flags and
                    android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0,
            read = SystemProperty::read,
            warn = { Log.w(TAG, it) },
            heap = heap,
        )

        /** No heap, so its plan is always to skip. */
        val NONE: ReleasePurge = ReleasePurge(
            debuggable = false, read = { "" }, warn = {}, heap = null,
        )
    }
}
