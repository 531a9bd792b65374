package com.lansavio.feature.stt.datasource

import java.util.Locale

/**
 * What the verification rig asks of the microphone for one capture: which physical port, and how
 * much digital gain on top.
 *
 * Nothing here is a shipping path: without the properties the default stands.
 */
data class MicSwitches(
    /** The port to ask the audio hardware for. AUTO keeps Android's own pick. */
    val device: Device = Device.AUTO,
    val gain: Gain = Gain.Off,
) {
    /**
     * Which physical microphone the audio hardware is asked for. AUTO asks for none in particular.
     */
    enum class Device(val address: String?) {
        /**
         * AUTO's null address asks for no port. Its value "auto" is still a name the device
         * property accepts.
         */
        AUTO(null),
        BOTTOM("bottom"),
        BACK("back"),
        ;

        /** As named by [DEVICE_PROPERTY], which is how the logs name it. */
        val value: String get() = name.lowercase(Locale.ROOT)
    }

    /**
     * How much digital gain is applied to the captured signal.
     *
     * [Off] is the unmodified signal, not a fixed gain of zero. [Auto] hands the level to the audio
     * engine.
     */
    sealed interface Gain {
        data object Off : Gain

        data object Auto : Gain

        /** A fixed boost in dB. */
        data class Fixed(val db: Double) : Gain
    }

    /**
     * The switches as one log line, so a capture names the conditions it was taken under.
     */
    fun describe(): String = "asked=${device.value} gain=${gainText(gain)}"

    companion object {
        /**
         * The shipping capture: the automatic device and no gain.
         */
        val DEFAULT = MicSwitches()

        const val DEVICE_PROPERTY = "debug.lansavio.mic.device"
        const val GAIN_PROPERTY = "debug.lansavio.mic.gain"

        /**
         * The highest fixed gain the switches accept.
         */
        const val MAX_GAIN_DB: Double = 30.0

        /**
         * Reads the request from the properties, or the shipping capture where the build isn't
         * debuggable.
         */
        fun forCapture(
            debuggable: Boolean,
            read: (String) -> String?,
            warn: (String) -> Unit,
        ): MicSwitches = if (debuggable) fromProperties(read, warn) else DEFAULT

        /**
         * Reads the request from [read], the system properties.
         *
         * [read] returns null for a property that can't be read, and both must be there or
         * the default applies. An empty value is the default device (AUTO) and no gain.
         */
        fun fromProperties(read: (String) -> String?, warn: (String) -> Unit): MicSwitches {
            val deviceText = read(DEVICE_PROPERTY)
            val gainText = read(GAIN_PROPERTY)
            // If either property can't be read, both are dropped, so a capture never runs with
            // half a request.
            if (deviceText == null || gainText == null) {
                warn("Ignoring debug.lansavio.mic.*: the properties can't be read")
                return DEFAULT
            }
            return MicSwitches(
                device = deviceOf(deviceText.trim().lowercase(Locale.ROOT), warn),
                gain = gainOf(gainText.trim().lowercase(Locale.ROOT), warn),
            )
        }

        private fun deviceOf(text: String, warn: (String) -> Unit): Device {
            // An empty value means unset. An unknown name warns and keeps AUTO instead of failing
            // the capture.
            if (text.isEmpty()) return DEFAULT.device
            Device.entries.firstOrNull { it.value == text }?.let { return it }
            warn("Ignoring $DEVICE_PROPERTY=$text: not ${Device.AUTO.value}, ${Device.BOTTOM.value} or ${Device.BACK.value}")
            return DEFAULT.device
        }

        private fun gainOf(text: String, warn: (String) -> Unit): Gain {
            if (text.isEmpty() || text == "off") return Gain.Off
            if (text == "auto") return Gain.Auto
            // The text is already lowercased, so "+6.5dB" becomes "6.5db", then "6.5", then 6.5.
            // "12 db" trims to 12.
            val db = text.removePrefix("+").removeSuffix("db").trim().toDoubleOrNull()
            // NaN fails every comparison, so without isNaN it would pass the range check. Both 0
            // and 30 are accepted.
            if (db == null || db.isNaN() || db < 0.0 || db > MAX_GAIN_DB) {
                warn("Ignoring $GAIN_PROPERTY=$text: not off, auto or 0 to 30 dB")
                return DEFAULT.gain
            }
            // A 0 dB boost is the unmodified signal, so it becomes Off, and describe prints "off"
            // rather than "+0.0dB".
            return if (db == 0.0) Gain.Off else Gain.Fixed(db)
        }

        /**
         * Locale.ROOT keeps a dot as the decimal point on every device. For example, 6.5 prints as
         * "+6.5dB" and 12 as "+12.0dB".
         */
        fun gainText(gain: Gain): String = when (gain) {
            Gain.Off -> "off"
            Gain.Auto -> "auto"
            is Gain.Fixed -> String.format(Locale.ROOT, "%+.1fdB", gain.db)
        }
    }
}
