/*
 * Hands WAV reading to the data source, which pushes sample chunks into a channel and reports
 * progress.
 */
package com.lansavio.feature.stt.datasource

import java.io.File
import kotlinx.coroutines.channels.Channel

private suspend fun feedSamples(
    source: SherpaOnnxDataSource,
    wav: File,
    dataBytes: Long,
    samples: Channel<FloatArray>,
    onProgress: (Float) -> Unit,
) = source.readSamples(wav, dataBytes, samples, onProgress)
