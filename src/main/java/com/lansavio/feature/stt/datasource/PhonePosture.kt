package com.lansavio.feature.stt.datasource

/** The device's fold posture. */
interface PhonePosture {
    /** "open", "closed", "half" or "unknown". */
    fun fold(): String

    /** Calls [onChange] when the posture changes; closing the handle stops watching. */
    fun watchFold(onChange: (String) -> Unit): AutoCloseable

    /** A posture that is always unknown and never changes. */
    object Unknown : PhonePosture {
        override fun fold() = PhoneFold.UNKNOWN
        /**
         * The handle's close does nothing, and onChange is never called.
         */
        override fun watchFold(onChange: (String) -> Unit) = AutoCloseable { }
    }
}
