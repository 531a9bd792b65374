package com.lansavio.domain.model

import java.security.MessageDigest
import kotlin.text.Charsets

/** A reading written against one specific segment revision. */
data class SegmentReading(
    val segmentId: String,
    val sessionId: String,
    val sourceSha256: String,
    val text: String,
    val model: String,
    val score: Double?,
    val windowId: String? = null,
    val createdAt: Long,
) {
    /** True only while the reading still describes the exact segment text it read. */
    fun isCurrentFor(segment: TranscriptionSegment): Boolean =
        segment.id == segmentId && sourceSha256 == sourceHashOf(segment.text)

    companion object {
        /** SHA-256 of the segment text — stored with every reading to detect staleness. */
        fun sourceHashOf(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
            // Two hex characters per byte, so 32 digest bytes give 64 characters.
            val hex = StringBuilder(digest.size * 2)
            for (b in digest) {
                // Masking keeps a negative byte in 0..255, so -1 indexes as 255.
                val v = b.toInt() and 0xFF
                // High nibble first: 0xAB becomes "ab", always lowercase.
                hex.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
            }
            return hex.toString()
        }

        private const val HEX = "0123456789abcdef"
    }
}
