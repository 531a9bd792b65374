package com.lansavio.ui.debug

import com.lansavio.data.monitor.Purge

/** The memory settling a self-test reports about itself.
 *
 *  <p>The Java heap is collected and the native heap is purged between two
 *  readings, so the reported figure is what stays held after both.
 *
 *  @param rssAnonMb the private anonymous resident megabytes, or null where unread
 *  @param collect the Java heap collector run before the second reading
 *  @param purge the native heap purge
 */
class SelftestMemory(
    private val rssAnonMb: () -> Long?,
    private val collect: () -> Unit = { Runtime.getRuntime().gc() },
    private val purge: () -> Purge) {

    /**
     * One reading after the settling, with the unsettled reading preceding it.
     *
     * @param unsettledMb the reading before the collection and purge, or null where unread
     * @param mb the reading after the collection and purge, or null where unread
     * @param purged the purge that ran before the read
     */
    data class Settled(val unsettledMb: Long?, val mb: Long?, val purged: Purge)

    /** Reads the heap, collects and purges, and reads it again. */
    fun settle(): Settled {
        /**
         * This reading is taken first, so the report can show the figure from before settling
         * beside the one from after.
         */
        val before = rssAnonMb()
        /**
         * The collection runs before the purge, and both run before the second reading. Moving
         * either after that reading would report memory that has not been settled.
         */
        collect()
        // a failed purge must not lose the reading
        val purged = try { purge() } catch (e: RuntimeException) { Purge.NONE } catch (e: LinkageError) { Purge.NONE }
        /**
         * The reading is taken again rather than reused, because only this one follows the
         * collection and the purge.
         */
        return Settled(before, rssAnonMb(), purged)
    }

    companion object {
        /** The unsettled reading beside the settled one, and how the heaps
         *  were settled.
         */
        fun settledLine(settled: Settled): String {
            // A figure that could not be read prints as n/a, for example "RssAnon n/a -> 212 MB".
            val mb = settled.mb ?: "n/a"
            val before = settled.unsettledMb ?: "n/a"
            // A purge whose call is null reads as "the native heap not purged".
            val purge = settled.purged.call?.let { "purged ($it)" } ?: "not purged"
            return "RssAnon $before -> $mb MB, the Java heap collected and the native heap $purge"
        }

        /** The summary line of a load: the heap before it, its peak and the
         *  heap after the release, all in megabytes.
         *
         *  @param before the settled reading before the load
         *  @param peakMb the highest the heap read during it
         *  @param after the settled reading after the release
         */
        fun line(before: Settled, peakMb: Long, after: Settled): String =
            "RssAnon ${before.mb ?: "n/a"} MB before the load, peak $peakMb MB, " +
                "${after.mb ?: "n/a"} MB after the release (${after.unsettledMb ?: "n/a"} MB before its collection and purge)"
    }
}
