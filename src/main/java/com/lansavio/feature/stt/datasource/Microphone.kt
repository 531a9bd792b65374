package com.lansavio.feature.stt.datasource

/**
 * The captured input: the microphone report plus blocking reads, so tests drive the listener with a fake.
 */
interface Microphone {
    /** Fills [buffer] with mono/interleaved samples, returning the read count (negative on error). */
    fun read(buffer: ShortArray): Int

    /**
     * Has no default body, so every implementation, fakes included, must provide it.
     */
    fun close()

    /** What the microphone opened with. */
    fun report(): InputReport

    /** Watches the route, calling [onChange] with the new routed device. The default watches nothing. */
    fun watchRoute(onChange: (String?) -> Unit) {}

    /** What the microphone is routed to now, or null when unknown. */
    fun routedDevice(): String? = null

    /**
     * How many channels each frame read fills. One by default.
     */
    fun channelCount(): Int = 1
}
