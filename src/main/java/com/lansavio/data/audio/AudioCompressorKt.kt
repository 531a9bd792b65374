@file:JvmName("AudioCompressorKt")

package com.lansavio.data.audio

/** Samples per AAC frame. */
private const val AAC_FRAME_SAMPLES = 1024
