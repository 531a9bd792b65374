package com.lansavio.feature.stt.datasource

/** What a recognizer is made for, and how many threads it decodes with. */
enum class RecognizerUse(val threads: Int) {
    /** A live capture stream. */
    LIVE(2),

    /** One recognition over a finished clip. */
    FILE(4),
}
