package com.lansavio.feature.stt.datasource

/** What a capture is running with, named. */
data class CaptureSetup(val device: String, val fold: String, val gain: String) {
    companion object {
        /**
         * Every field holds a name, so it can be shown without null checks.
         */
        val NONE = CaptureSetup("none", "none", "off")
    }
}
