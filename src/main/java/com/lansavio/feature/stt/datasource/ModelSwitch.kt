package com.lansavio.feature.stt.datasource

/**
 * The next model switch.
 *
 * [due] tells whether a switch is due. [switch_] performs it at [atMs].
 */
interface ModelSwitch {
    fun due(): Boolean
    /**
     * Unlike due, this suspends, so it must be called from a coroutine.
     */
    suspend fun switch_(atMs: Long)
}
