package com.lansavio.data.monitor

/**
 * What, if anything, the native heap gave back, with the mallopt option that did it.
 */
enum class Purge(val call: String?) {
    ALL("M_PURGE_ALL"),
    SOME("M_PURGE"),
    /**
     * Names no option, because nothing was given back.
     */
    NONE(null),
}
