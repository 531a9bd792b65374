package com.lansavio.domain.reading

/**
 * Whether a reader is available.
 */
enum class ReaderStatus {

    PRESENT,

    ON_ITS_WAY,

    NOT_COMING,
}
