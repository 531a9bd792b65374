package com.lansavio.data.speech

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * The metadata of an ONNX file, read from its protobuf wire format.
 *
 * A file whose fields run past its end, whose number does not fit 64 bits or whose wire type is
 * unknown is refused, and so is a field at number zero. The reader consumes from a
 * `RandomAccessFile`, so the model file is never loaded whole; a metadata entry is copied into a
 * buffer only when it is no larger than [MAX_ENTRY_BYTES].
 */
internal object OnnxMetadata {
    /** ModelProto.metadata_props: the field where an ONNX model carries its metadata. */
    private const val METADATA_PROPS = 14
    private const val KEY = 1
    private const val VALUE = 2

    /** Wire types of the protobuf encoding. */
    private const val VARINT = 0
    private const val FIXED64 = 1
    private const val LENGTH_DELIMITED = 2
    /**
     * Wire types 3 and 4 are absent, so group fields fall to the refusal below.
     */
    private const val FIXED32 = 5

    /**
     * The largest metadata entry the reader will copy in; a larger one is skipped.
     */
    const val MAX_ENTRY_BYTES = 64 * 1024

    /**
     * The metadata entries of [file], last value kept for a duplicated key.
     *
     * @throws MalformedModelFileException the bytes are not an ONNX model.
     * @throws IOException when [file] cannot be read.
     */
    fun read(file: File): Map<String, String> {
        RandomAccessFile(file, "r").use { input ->
            val end = input.length()
            // A duplicated key keeps its first position but takes the last value.
            val metadata = LinkedHashMap<String, String>()
            while (input.filePointer < end) {
                val at = input.filePointer
                val tag = readVarint(input)
                // A tag packs field number and wire type, e.g. 0x72 = 114 = 14 × 8 + 2: field 14,
                // length-delimited.
                val field = tag ushr 3
                if (field == 0L) throw MalformedModelFileException("Field number 0 at byte $at")
                when ((tag and 7L).toInt()) {
                    LENGTH_DELIMITED -> {
                        val length = readVarint(input)
                        // Checked before allocating or seeking, so a huge length fails here. A
                        // varint above Long.MAX_VALUE comes back negative.
                        if (length < 0 || length > end - input.filePointer) {
                            throw MalformedModelFileException(
                                "Field $field at byte $at runs past the end of the file"
                            )
                        }
                        // An oversized entry is skipped rather than refused; the size cap also
                        // makes toInt safe.
                        if (field == METADATA_PROPS.toLong() && length <= MAX_ENTRY_BYTES) {
                            val bytes = ByteArray(length.toInt())
                            input.readFully(bytes)
                            // The entry gets the outer field's byte offset so its errors point
                            // into the file.
                            entry(bytes, at)?.let { (key, value) -> metadata[key] = value }
                        } else {
                            input.seek(input.filePointer + length)
                        }
                    }
                    VARINT -> readVarint(input)
                    FIXED64 -> skipTo(input, input.filePointer + 8, end)
                    FIXED32 -> skipTo(input, input.filePointer + 4, end)
                    else -> throw MalformedModelFileException(
                        "Wire type ${(tag and 7L).toInt()} at byte $at"
                    )
                }
            }
            return metadata
        }
    }

    /**
     * One `StringStringEntryProto` as key and value, or null when it has no key. A repeated field
     * keeps its last value.
     *
     * @throws MalformedModelFileException the entry is malformed.
     */
    @Throws(MalformedModelFileException::class)
    private fun entry(bytes: ByteArray, at: Long): Pair<String, String>? {
        val reader = BytesReader(bytes, at)
        var key: String? = null
        // An entry with a key but no value maps that key to an empty string.
        var value = ""
        while (!reader.atEnd) {
            val tag = reader.varint()
            val field = tag ushr 3
            when ((tag and 7L).toInt()) {
                LENGTH_DELIMITED -> {
                    // Field numbers other than KEY and VALUE are skipped. Invalid UTF-8 becomes
                    // replacement characters instead of failing.
                    val text = reader.bytes(reader.varint()).toString(Charsets.UTF_8)
                    when (field) {
                        KEY.toLong() -> key = text
                        VALUE.toLong() -> value = text
                    }
                }
                VARINT -> reader.varint()
                FIXED64 -> reader.skip(8)
                FIXED32 -> reader.skip(4)
                else -> throw MalformedModelFileException(
                    "Wire type ${(tag and 7L).toInt()} in the metadata entry at byte $at"
                )
            }
        }
        // An entry without a key is dropped.
        return key?.let { it to value }
    }

    /**
     * One base-128 varint read from the stream. A tenth byte carrying more than the 64th bit is
     * rejected: it cannot be part of a 64-bit value, and accepting it would shift it out in silence.
     *
     * @throws MalformedModelFileException the file ends inside the number or it overflows.
     */
    @Throws(IOException::class)
    private fun readVarint(input: RandomAccessFile): Long {
        var value = 0L
        for (shift in 0 until 64 step 7) {
            val byte = input.read()
            if (byte < 0) throw MalformedModelFileException("The file ends inside a number")
            // The tenth byte holds only bit 63. The largest value is nine 0xFF bytes, then 0x01.
            if (shift == 63 && byte > 0x01) {
                throw MalformedModelFileException("A number longer than 64 bits")
            }
            value = value or ((byte and 0x7f).toLong() shl shift)
            if (byte and 0x80 == 0) return value
        }
        throw MalformedModelFileException("A number longer than ten bytes")
    }

    /**
     * Moves the stream to [position], refusing a fixed-width field that runs past the end of the
     * file.
     */
    @Throws(IOException::class)
    private fun skipTo(input: RandomAccessFile, position: Long, end: Long) {
        // A field that ends exactly at the end of the file is allowed.
        if (position > end) throw MalformedModelFileException("A field runs past the end of the file")
        input.seek(position)
    }

    /** Reads the metadata entry already copied into memory. */
    private class BytesReader(private val bytes: ByteArray, private val at: Long) {
        private var position = 0

        val atEnd: Boolean
            get() = position >= bytes.size

        /** A varint, or a refusal naming where it overflows. */
        @Throws(MalformedModelFileException::class)
        fun varint(): Long {
            var value = 0L
            for (shift in 0 until 64 step 7) {
                if (position >= bytes.size) {
                    throw MalformedModelFileException("The metadata entry at byte $at ends inside a number")
                }
                // Masking turns the signed byte into 0..255, so the continuation and overflow
                // checks see the real value.
                val byte = bytes[position++].toInt() and 0xff
                if (shift == 63 && byte > 0x01) {
                    throw MalformedModelFileException("A number longer than 64 bits at byte $at")
                }
                value = value or ((byte and 0x7f).toLong() shl shift)
                if (byte and 0x80 == 0) return value
            }
            throw MalformedModelFileException("A number longer than ten bytes at byte $at")
        }

        /** [count] bytes, refused when they run past the end of the entry. */
        @Throws(MalformedModelFileException::class)
        fun bytes(count: Long): ByteArray {
            skip(count)
            return bytes.copyOfRange(position - count.toInt(), position)
        }

        /** Advances past [count] bytes, refused when they run past the end of the entry. */
        @Throws(MalformedModelFileException::class)
        fun skip(count: Long) {
            // Compared as bytes.size - position so the test cannot overflow. Passing it keeps
            // count within Int.
            if (count < 0 || count > bytes.size - position) {
                throw MalformedModelFileException("A field of the metadata entry at byte $at runs past its end")
            }
            position += count.toInt()
        }
    }
}
