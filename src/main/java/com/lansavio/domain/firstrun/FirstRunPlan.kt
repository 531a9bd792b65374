package com.lansavio.domain.firstrun

import com.lansavio.domain.model.DownloadFailure

/**
 * Where first-run stands, and the one rule for what download goes next.
 *
 * Parts needed before the first recording are downloaded first; the rest
 * only once the first recording is saved.
 */
data class FirstRunPlan(val items: List<Item>) {

    /** What one item is doing. DROPPED items are no longer offered by [next]. */
    enum class Status { PENDING, DONE, DROPPED }

    /**
     * damaged counts OTHER failures and serverErrors counts SERVER failures; both go back to zero
     * on [done] and [retried].
     */
    data class Item(
        val part: FirstRunPart,
        val bytes: Long,
        val status: Status = Status.PENDING,
        val damaged: Int = 0,
        val serverErrors: Int = 0
    ) {
        /**
         * Enough attempts came back damaged that the item waits for a tap
         * before it is tried again. See [failed].
         */
        val waitsForTap: Boolean get() = status == Status.PENDING && damaged >= DROP_AFTER
    }

    fun item(part: FirstRunPart): Item? = items.firstOrNull { it.part == part }

    /** The items that are needed before the first recording. */
    val setup: List<Item> get() = items.filter { it.part.beforeFirstRecording }

    /** Total size of the [setup] items. */
    val setupBytes: Long get() = setup.sumOf { it.bytes }

    /** No [setup] item is still pending. */
    val setupDone: Boolean get() = setup.none { it.status == Status.PENDING }

    fun pending(part: FirstRunPart): Boolean = item(part)?.status == Status.PENDING

    /**
     * What is downloaded next: the first pending item, skipping parts meant
     * for after the first recording until one has been saved.
     */
    fun next(firstRecordingSaved: Boolean): Item? =
        items.firstOrNull {
            // List order is queue order, so parts from [initial] go out before parts added later
            // by [withBiggerModel] or [withReader].
            it.status == Status.PENDING &&
                (it.part.beforeFirstRecording || firstRecordingSaved)
        }

    fun done(part: FirstRunPart): FirstRunPlan =
        update(part) { it.copy(status = Status.DONE, damaged = 0, serverErrors = 0) }

    fun failed(part: FirstRunPart, failure: DownloadFailure): FirstRunPlan =
        update(part) {
            val next = when (failure) {
                DownloadFailure.OTHER -> it.copy(damaged = it.damaged + 1)
                DownloadFailure.SERVER -> it.copy(serverErrors = it.serverErrors + 1)
                // These leave both counts unchanged, so they never lead to a drop or to a wait for
                // a tap.
                DownloadFailure.NO_CONNECTION, DownloadFailure.BLOCKED, DownloadFailure.NOT_ENOUGH_STORAGE -> it
            }
            // Only a droppable item that is still pending gets dropped.
            val dropped = it.part.droppable &&
                it.status == Status.PENDING &&
                (next.damaged >= DROP_AFTER || next.serverErrors >= DROP_AFTER)
            // A part that is not droppable stays pending: once damaged reaches DROP_AFTER it waits
            // for a tap instead, and server errors alone never hold it back.
            if (dropped) next.copy(status = Status.DROPPED) else next
        }

    /** A retry by hand revives a dropped item and clears its failure counts. */
    fun retried(part: FirstRunPart): FirstRunPlan =
        update(part) {
            // A DONE item stays DONE here; only its counts are cleared.
            it.copy(
                status = if (it.status == Status.DROPPED) Status.PENDING else it.status,
                damaged = 0,
                serverErrors = 0
            )
        }

    /** Replaces the estimated size of one part with its real size. */
    fun sized(part: FirstRunPart, bytes: Long): FirstRunPlan =
        update(part) { it.copy(bytes = bytes) }

    /**
     * The bigger model was asked for after this plan was written. It is added
     * once, at the end of the queue.
     */
    fun withBiggerModel(bytes: Long): FirstRunPlan =
        if (item(FirstRunPart.BIGGER_AI_MODEL) != null) this
        else copy(items = items + Item(FirstRunPart.BIGGER_AI_MODEL, bytes))

    /**
     * The reader was turned on after this plan was written. A missing item is
     * added at the end of the queue; a finished one, or a dropped one when
     * [dropped] is set, is queued again.
     */
    fun withReader(bytes: Long, dropped: Boolean = false): FirstRunPlan {
        val existing = item(FirstRunPart.READER)
        if (existing == null) return copy(items = items + Item(FirstRunPart.READER, bytes))
        // A pending item is left as it is, counts included.
        return if (existing.status == Status.DONE || (dropped && existing.status == Status.DROPPED))
            update(FirstRunPart.READER) { it.copy(status = Status.PENDING, damaged = 0, serverErrors = 0) }
        else this
    }

    /**
     * Only the matching item changes; a part not in the plan leaves the plan as it was.
     */
    private fun update(part: FirstRunPart, change: (Item) -> Item): FirstRunPlan =
        copy(items = items.map { if (it.part == part) change(it) else it })

    companion object {
        /** Failures of one kind after which a droppable item is dropped. */
        const val DROP_AFTER = 2

        /** Space kept free on top of every download. */
        const val HEADROOM_BYTES = 300_000_000L

        // Speech is always first; a null size leaves that part out of the plan.
        fun initial(
            speechBytes: Long,
            malayalamBytes: Long?,
            aiModelBytes: Long?,
            /** Null when the reader is not part of the plan. */
            readerBytes: Long? = null
        ): FirstRunPlan = FirstRunPlan(
            buildList {
                add(Item(FirstRunPart.SPEECH, speechBytes))
                malayalamBytes?.let { add(Item(FirstRunPart.MALAYALAM, it)) }
                aiModelBytes?.let { add(Item(FirstRunPart.AI_MODEL, it)) }
                readerBytes?.let { add(Item(FirstRunPart.READER, it)) }
            }
        )

        /** The free space one download needs, headroom included. */
        fun neededSpace(payloadBytes: Long): Long = HEADROOM_BYTES + payloadBytes

        // A payload of 1,000,000,000 bytes fits only with at least 1,300,000,000 bytes free.
        fun fits(freeBytes: Long, payloadBytes: Long): Boolean =
            freeBytes >= neededSpace(payloadBytes)
    }
}
