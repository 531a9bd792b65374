/*
 * The four modes that a category and a recording title each carry.
 */
package com.lansavio.domain.model

enum class RecordingMode {
    SIMPLE_LISTENING,

    SHORT_MEETING,

    LONG_MEETING,

    REAL_TIME_TRANSLATION,
}
