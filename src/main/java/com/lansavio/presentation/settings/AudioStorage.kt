package com.lansavio.presentation.settings

/** The bytes the kept clips take, and how many recordings hold them. */
data class AudioStorage(val bytes: Long, val recordings: Int) {
    /**
     * Example: {a: 100, b: 250} gives 350 bytes over 2 recordings. An empty map gives 0 and 0.
     */
    companion object {
        /** @param bytesByRecording each kept clip's bytes, by its recording id */
        fun of(bytesByRecording: Map<String, Long>) = AudioStorage(
            bytes = bytesByRecording.values.sum(),
            recordings = bytesByRecording.size,
        )
    }
}
