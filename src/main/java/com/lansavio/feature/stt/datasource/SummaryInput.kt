package com.lansavio.feature.stt.datasource

// Where the speech came from, for the summary.
object SummaryInput {
    /**
     * Values for the input field of the speech summary.
     */
    const val FILE = "file"
    const val FEED = "feed"
    const val NONE = "none"
}
