package com.lansavio.domain.model

/**
 * What a saved block turned out to be.
 */
enum class RecordingType {
    /**
     * Adding an entry breaks every exhaustive when over this type.
     */
    SHORT,

    LONG,
}
