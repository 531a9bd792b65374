@file:JvmName("SpeechLevelKt")

package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.MicSource

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Loudness of one capture block in dBFS, where 0 is full scale: the RMS of
 * the block. [SILENT_DBFS] for an empty block or one too quiet for a
 * meaningful decibel value.
 */
fun levelDbfs(samples: FloatArray): Double {
    if (samples.isEmpty()) return SILENT_DBFS

    var energy = 0.0
    // Each square is taken in Float and then summed in Double, so long blocks keep their
    // precision.
    for (sample in samples) energy += (sample * sample).toDouble()
    val rms = sqrt(energy / samples.size)

    // An RMS of 1e-6 is exactly -120 dBFS, so the cutoff meets SILENT_DBFS and log10 never sees
    // zero.
    return if (rms > 1e-6) 20.0 * log10(rms) else SILENT_DBFS
}

/** The reading used for silence. */
const val SILENT_DBFS = -120.0

/**
 * What a dBFS reading is on the meter, where 0 means "nothing got through" and
 * 1 is [METER_RANGE_DB] above the floor for the given microphone source.
 */
fun meterLevel(dbfs: Double, source: MicSource): Float {
    val microphoneFloor = when (source) {
        // Without an else branch, every new MicSource must be given a floor here before this
        // compiles.
        MicSource.MIC, MicSource.VOICE_COMMUNICATION -> -50.0
        MicSource.VOICE_RECOGNITION -> -65.0
    }

    // Example: VOICE_RECOGNITION at -45 dBFS gives (-45 + 65) / 40 = 0.5. Readings below the floor
    // clamp to 0, and readings at -25 or above clamp to 1.
    return ((dbfs - microphoneFloor) / METER_RANGE_DB).toFloat().coerceIn(0f, 1f)
}

/** Span of the meter above its floor. */
private const val METER_RANGE_DB = 40.0
