package com.lansavio.domain.usecase.sync

/** The live note's claim on the model. */
interface LiveNoteTurn {

    /** Takes the turn if it is free, without waiting. */
    fun tryTake(): Boolean

    /** Gets ready to take the turn. */
    suspend fun prepare()

    /** Lets go of the turn. */
    suspend fun release()

    companion object {
        /** A turn that is always free and needs nothing done around it. */
        val ALWAYS: LiveNoteTurn = object : LiveNoteTurn {
            // Grants the turn every time, even if an earlier take was never released.
            override fun tryTake(): Boolean = true

            override suspend fun prepare() = Unit

            override suspend fun release() = Unit
        }
    }
}
