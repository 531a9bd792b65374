package com.lansavio.data.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The only audio format handled here: 16 kHz, 16-bit signed PCM, mono.
 */
object Wav {
    
    const val SAMPLE_RATE_HZ = 16_000
    
    const val HEADER_BYTES = 44
    /**
     * 16,000 samples per second × 2 bytes / 1000 gives 32 bytes per millisecond.
     */
    const val BYTES_PER_MS = SAMPLE_RATE_HZ * Short.SIZE_BYTES / 1000L
    
    // The RIFF size field holds 36 + the data size as an unsigned 32-bit value,
    // so the data size may be at most 0xFFFFFFFF - 36.
    const val MAX_DATA_BYTES = 0xFFFF_FFFFL - 36
    
    private const val PCM = 1
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = Short.SIZE_BITS
    
    /** A canonical PCM header for [dataBytes] of audio. */
    fun header(dataBytes: Long): ByteArray {
        // Above Int.MAX_VALUE, toInt keeps the same 32 bits, so readers that treat the field as
        // unsigned still get the right size.
        require(dataBytes in 0..MAX_DATA_BYTES) { "Not a WAV data size: $dataBytes" }
        
        // 44 bytes: 12 for RIFF/WAVE, 24 for the fmt chunk, 8 for the data chunk header.
        return ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put(ascii("RIFF")).putInt((36 + dataBytes).toInt())
            .put(ascii("WAVE"))
            .put(ascii("fmt ")).putInt(16).putShort(PCM.toShort())
            .putShort(CHANNELS.toShort()).putInt(SAMPLE_RATE_HZ)
            .putInt(SAMPLE_RATE_HZ * CHANNELS * BITS_PER_SAMPLE / 8)
            .putShort((CHANNELS * BITS_PER_SAMPLE / 8).toShort())
            .putShort(BITS_PER_SAMPLE.toShort())
            .put(ascii("data")).putInt(dataBytes.toInt())
            .array()
    }
    
    /**
     * True when [header] is exactly the kind of header [header] writes.
     *
     * That is stricter than "is a WAV".
     */
    fun isOurs(header: ByteArray): Boolean {
        // A shorter array would make the absolute reads below throw.
        if (header.size < HEADER_BYTES) return false
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        
        return text(header, 0) == "RIFF" && text(header, 8) == "WAVE" &&
                text(header, 12) == "fmt " &&
                buffer.getInt(16) == 16 &&
                buffer.getShort(20) == PCM.toShort() &&
                buffer.getShort(22) == CHANNELS.toShort() &&
                buffer.getInt(24) == SAMPLE_RATE_HZ &&
                buffer.getInt(28) == SAMPLE_RATE_HZ * CHANNELS * BITS_PER_SAMPLE / 8 &&
                buffer.getShort(32) == (CHANNELS * BITS_PER_SAMPLE / 8).toShort() &&
                buffer.getShort(34) == BITS_PER_SAMPLE.toShort() &&
                text(header, 36) == "data"
    }
    
    /**
     * The audio size of [file], measured from its length, or null when its header
     * is not one [isOurs] accepts.
     */
    fun dataBytes(file: File): Long? = RandomAccessFile(file, "r").use { dataBytesOf(it) }
    
    /**
     * Makes [file]'s length and its header agree, and returns the audio size.
     *
     * The length is trusted over the header; the header is what is being
     * repaired. Idempotent.
     */
    fun repair(file: File): Long? = RandomAccessFile(file, "rw").use { handle ->
        val dataBytes = dataBytesOf(handle) ?: return null
        
        // This trims an odd trailing byte and anything past the cap, so the length matches the
        // sizes the header declares.
        if (handle.length() != HEADER_BYTES + dataBytes) {
            handle.setLength(HEADER_BYTES + dataBytes)
        }
        
        // dataBytesOf left the file pointer after the header, so rewind before reading it again.
        handle.seek(0); val header = ByteArray(HEADER_BYTES)
        handle.readFully(header)
        val written = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        
        // Sizes past 2 GiB read back as negative Ints, hence toUInt before comparing.
        val current = written.getInt(4).toUInt().toLong() == 36 + dataBytes &&
                written.getInt(40).toUInt().toLong() == dataBytes
        // Writing only on a mismatch means a repeated call leaves an already correct header
        // untouched.
        if (!current) {
            handle.seek(0); handle.write(this.header(dataBytes))
        }
        dataBytes
    }
    
    private fun dataBytesOf(handle: RandomAccessFile): Long? {
        if (handle.length() < HEADER_BYTES) return null
        val header = ByteArray(HEADER_BYTES)
        handle.readFully(header)
        if (!isOurs(header)) return null
        
        // Whole samples only, capped to what the header's 32-bit sizes can declare.
        val bytes = handle.length() - HEADER_BYTES
        // Clearing bit 0 drops a trailing odd byte, so 1001 becomes 1000. The cap is odd and is
        // rounded down too.
        return (bytes and 1L.inv()).coerceAtMost(MAX_DATA_BYTES and 1L.inv())
    }
    
    /**
     * Partial milliseconds are dropped, so 32,031 bytes gives 1000 ms.
     */
    fun durationMs(dataBytes: Long): Long = dataBytes / BYTES_PER_MS
    
    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)
    
    private fun text(bytes: ByteArray, offset: Int) = String(bytes, offset, 4, Charsets.US_ASCII)
    
    /** [count] samples as little-endian 16-bit PCM. [into] must hold 2×[count] bytes. */
    fun toBytes(samples: ShortArray, count: Int, into: ByteArray) {
        var i = 0
        while (i < count) {
            val sample = samples[i].toInt()
            into[i * 2] = sample.toByte()
            into[i * 2 + 1] = (sample shr 8).toByte()
            i++
        }
    }
    
    /**
     * [count] little-endian 16-bit samples as floats normalised to [-1, 1).
     */
    fun toFloats(bytes: ByteArray, count: Int): FloatArray = FloatArray(count) { i ->
        val sample = ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8))
            .toShort()
        // Dividing by 32768 maps -32768 to -1 and 32767 to just below 1. The 0xFF mask stops the
        // low byte from sign-extending.
        sample / 32768f
    }
}
