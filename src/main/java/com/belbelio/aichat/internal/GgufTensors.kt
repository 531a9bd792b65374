/*
 * Parses the header of a GGUF model file to find the absolute byte range of each tensor. The
 * public read methods check the magic number and version, then walk the key/value metadata,
 * keeping only the alignment. They then read one record per tensor and place the data section at
 * the header's end, rounded up to that alignment. Reader counts every byte it consumes, because
 * that count fixes where the data begins. Each tensor's size is the gap to the next tensor's
 * offset, or to the end of the file for the last one, and results come back sorted by offset.
 */
package com.belbelio.aichat.internal

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** The tensors in a GGUF model file, read from its header. */
internal object GgufTensors {

    /** A weight in the file: its name and where it lies in the file. */
    class Tensor(val name: String, val offset: Long, val size: Long)

    private const val MAGIC = 0x46554747 // "GGUF"
    private const val TYPE_UINT32 = 4
    private const val TYPE_STRING = 8
    private const val TYPE_ARRAY = 9

    // The alignment at which the weights begin, when the file does not say otherwise.
    private const val DEFAULT_ALIGNMENT = 32L

    // Limits on what the header may claim before it is taken as broken.
    private const val MAX_TENSORS = 65_536L
    private const val MAX_DIMS = 8
    private const val MAX_COUNT = 100_000_000L

    @Throws(IOException::class)
    fun read(file: File): List<Tensor> {
        // The 64 KiB buffer keeps the many one-byte reads cheap, and the file length bounds the
        // last tensor.
        return BufferedInputStream(FileInputStream(file), 1 shl 16).use { read(it, file.length()) }
    }

    @Throws(IOException::class)
    fun read(input: InputStream, fileLength: Long): List<Tensor> {
        val source = Reader(input)
        if (source.u32() != MAGIC) {
            throw IOException("Not a GGUF file")
        }
        val version = source.u32()
        if (version != 2 && version != 3) {
            throw IOException("GGUF version $version not read")
        }

        // The tensor count comes before the metadata count, so these two reads must stay in this
        // order.
        val tensorCount = source.count()
        if (tensorCount > MAX_TENSORS) {
            throw IOException("$tensorCount tensors in the GGUF header")
        }
        var alignment = DEFAULT_ALIGNMENT
        // count() caps the value at MAX_COUNT, so the conversion to Int cannot wrap.
        repeat(source.count().toInt()) {
            val key = source.string()
            val type = source.u32()
            if (key == "general.alignment" && type == TYPE_UINT32) {
                // The mask reads the field as unsigned, so a stored 0x80000000 becomes 2147483648
                // rather than a negative number.
                alignment = source.u32().toLong() and 0xffff_ffffL
                // A power of two has one bit set, so n and n-1 share no bits: 32 and 31 gives 0
                // and passes, while 48 and 47 gives 32 and is rejected.
                if (alignment <= 0L || alignment and (alignment - 1L) != 0L) {
                    throw IOException("Alignment $alignment not a power of two")
                }
            } else {
                source.skipValue(type)
            }
        }

        class Info(val name: String, val relative: Long)
        val infos = ArrayList<Info>()
        repeat(tensorCount.toInt()) {
            val name = source.string()
            val dims = source.u32()
            if (dims !in 0..MAX_DIMS) {
                throw IOException("Tensor $name has $dims dimensions")
            }
            /**
             * Each dimension is a 64-bit value, so 3 dimensions skip 24 bytes.
             */
            source.skip(8L * dims)
            source.u32() // type, read here so the next tensor lines up
            /**
             * This offset is relative to the start of the data section, not to the file.
             */
            infos += Info(name, source.u64())
        }

        // Rounds the header end up to the alignment: position 1000 with alignment 32 gives (1031 /
        // 32) * 32 = 1024.
        val dataStart = (source.position + alignment - 1L) / alignment * alignment
        // Sorting lets each tensor end where the next one begins, so any padding between tensors
        // counts in the earlier one's size.
        val byOffset = infos.sortedBy { it.relative }
        return byOffset.mapIndexed { i, info ->
            val start = dataStart + info.relative
            val end = if (i + 1 < byOffset.size) dataStart + byOffset[i + 1].relative else fileLength
            // Rejects offsets that overflowed below the data start, ends past the file, and ranges
            // that run backwards.
            if (start < dataStart || end > fileLength || end < start) {
                throw IOException("Tensor ${info.name} lies outside the file")
            }
            Tensor(info.name, start, end - start)
        }
    }

    /** Reads the little-endian header and keeps count of how far it has read. */
    private class Reader(private val input: InputStream) {
        var position = 0L
            private set

        private fun readByte(): Int = input.read().also {
            if (it < 0) throw EOFException("The GGUF header ends early")
            position++
        }

        /**
         * Assembles four bytes little-endian, with the first byte read as the lowest.
         */
        fun u32(): Int = readByte() or (readByte() shl 8) or (readByte() shl 16) or (readByte() shl 24)

        /**
         * The low half is masked so its sign bit does not spread into the upper 32 bits.
         */
        fun u64(): Long = (u32().toLong() and 0xffff_ffffL) or (u32().toLong() shl 32)

        fun count(): Long = u64().also {
            if (it !in 0..MAX_COUNT) throw IOException("A count of $it in the GGUF header")
        }

        fun skip(bytes: Long) {
            var left = bytes
            while (left > 0L) {
                // skip may return 0 before the end of the stream, so one byte is read instead,
                // which either moves forward or throws at end of input.
                val skipped = input.skip(left)
                if (skipped <= 0L) {
                    readByte()
                    left--
                } else {
                    position += skipped
                    left -= skipped
                }
            }
        }

        fun string(): String {
            val length = u64().also {
                if (it !in 0..MAX_STRING_BYTES) throw IOException("A string of $it bytes in the GGUF header")
            }
            // The length was capped at 64 MiB above, so it fits an Int array size.
            val bytes = ByteArray(length.toInt())
            var read = 0
            while (read < bytes.size) {
                val n = input.read(bytes, read, bytes.size - read)
                if (n < 0) throw EOFException("The GGUF header ends early")
                read += n
            }
            // Bulk reads bypass readByte, so the position is advanced here by hand.
            position += length
            return String(bytes, Charsets.UTF_8)
        }

        fun skipValue(type: Int) {
            when (type) {
                TYPE_STRING -> {
                    val length = u64().also {
                        if (it !in 0..MAX_STRING_BYTES) throw IOException("A string of $it bytes")
                    }
                    skip(length)
                }
                TYPE_ARRAY -> {
                    // The element type comes before the element count.
                    val items = u32()
                    val count = count()
                    val fixed = fixedSize(items)
                    if (fixed != null) {
                        // With at most 100,000,000 items of at most 8 bytes each, the product
                        // stays far below Long overflow.
                        skip(fixed * count)
                    } else {
                        // Strings and nested arrays vary in size, so each element is skipped one
                        // at a time.
                        repeat(count.toInt()) { skipValue(items) }
                    }
                }
                else -> skip(fixedSize(type) ?: throw IOException("A value of type $type in the GGUF header"))
            }
        }

        /** The size of a value that is always the same size, or null when it varies. */
        private fun fixedSize(type: Int): Long? = when (type) {
            0, 1, 7 -> 1 // uint8, int8, bool
            2, 3 -> 2    // uint16, int16
            4, 5, 6 -> 4 // uint32, int32, float32
            8, 9 -> null // string, array
            10, 11, 12 -> 8 // uint64, int64, float64
            else -> throw IOException("A value of type $type in the GGUF header")
        }
    }

    // The longest string the header may hold.
    private const val MAX_STRING_BYTES = 64L * 1024 * 1024
}
