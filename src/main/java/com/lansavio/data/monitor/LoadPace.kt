package com.lansavio.data.monitor

/**
 * Paces the speech model loader.
 *
 * Debug builds can override the pace with a system property:
 *
 *   debug.lansavio.load.pace <off|10-1000>     (MB/s, default 120)
 *
 * Other builds don't read the property and always use the speech rate.
 */
data class LoadPace(
    /** Ceiling on the model's loading speed, in MB/s. */
    val mbPerSecond: Int,
) {
    companion object {
        const val PROPERTY = "debug.lansavio.load.pace"
        const val MIN_MB_PER_S = 10
        const val MAX_MB_PER_S = 1000
        const val SPEECH_MB_PER_S = 120

        /** The default pace for speech loads. */
        val SPEECH = LoadPace(SPEECH_MB_PER_S)

        /**
         * The pace for speech loads. Outside [debuggable] builds this is
         * always [SPEECH]; otherwise it comes from [read] (null when the
         * property can't be read). "off" disables the throttle (null). An
         * unreadable or malformed value is never silent: [warn] is told,
         * and the speech rate is used.
         */
        fun forSpeechLoad(
            debuggable: Boolean,
            read: (String) -> String?,
            warn: (String) -> Unit,
        ): LoadPace? {
            // Builds that aren't debuggable never call read or warn.
            if (!debuggable) return SPEECH
            // Case and surrounding spaces are ignored, so " OFF " and "200 MB/s" are accepted.
            val raw = read(PROPERTY)?.trim()?.lowercase()
            if (raw == null) {
                warn("Ignoring $PROPERTY: the property can't be read")
                return SPEECH
            }
            // An empty value is treated as unset and gets the speech rate with no warning.
            if (raw.isEmpty()) return SPEECH
            if (raw == "off") return null
            val mb = raw.removeSuffix("mb/s").trim().toIntOrNull()
            // A null mb fails the range test, so mb is non-null inside this branch.
            return if (mb in MIN_MB_PER_S..MAX_MB_PER_S) {
                LoadPace(mb!!)
            } else {
                warn("Ignoring $PROPERTY=$raw: not off or $MIN_MB_PER_S-$MAX_MB_PER_S (MB/s)")
                SPEECH
            }
        }
    }
}
