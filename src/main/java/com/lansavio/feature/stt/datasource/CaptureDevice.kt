package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.MicSource
import java.io.IOException
import kotlin.jvm.Throws

/**
 * The platform edge of a capture: opening the mic and taking its feed.
 */
internal interface CaptureDevice {
    /**
     * Callers must cope with both a null feed and an IOException.
     */
    @Throws(IOException::class)
    fun takeFeed(): ShortArray?

    fun open(
        source: MicSource,
        refusals: MutableList<String>,
        preferred: MicSwitches.Device,
    ): Microphone?
}
