package com.lansavio.data.place

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import kotlin.text.Charsets

/**
 * The place file format.
 *
 * ```
 *  -- header ---------------------------------------------------------------
 *  0   4 bytes  magic "SPLC"
 *  4   1 byte   version
 *  5   1 byte   bands per degree of latitude
 *  6   2 bytes  number of countries
 * -- countries, 2 ASCII bytes each: the country code ---------------------------
 *  then one contiguous block per column; every column is big-endian.
 * -- latitude   4 bytes per place, signed, 10^-5 degrees ----------------------
 * -- longitude  4 bytes per place, likewise sorted by band, then longitude -----
 * -- population 4 bytes per place ---------------------------------------------
 * -- country    1 byte per place: an index into the codes -------------------
 * -- name       1 byte per place: its length in bytes ----------------------
 * --             then every name's UTF-8, back to back --------------------
 * ```
 */
object PlaceFile {
    const val ASSET = "places.bin"

    private const val VERSION = 1
    private const val MAGIC = 0x53504C43

    fun read(bytes: ByteArray): PlaceIndex = try {
        val buffer = ByteBuffer.wrap(bytes)
        require(buffer.int == MAGIC) { "Not a list of places" }
        val version = buffer.get().toInt() and 0xFF
        require(version == VERSION) { "List of places version $version, this app reads $VERSION" }

        val bandsPerDegree = buffer.get().toInt() and 0xFF
        val countryCount = buffer.short.toInt() and 0xFFFF
        val countryCodes = List(countryCount) {
            String(byteArrayOf(buffer.get(), buffer.get()), Charsets.US_ASCII)
        }

        val count = buffer.int
        require(count >= 0) { "A negative number of places" }
        val latitudes = buffer.ints(count)
        val longitudes = buffer.ints(count)
        val populations = buffer.ints(count)
        val countries = ByteArray(count).also(buffer::get)

        val nameStarts = IntArray(count + 1)
        // A running sum of one-byte lengths, so a name is at most 255 bytes. Lengths 3 and 5 give
        // starts 0, 3, 8.
        for (i in 0 until count) nameStarts[i + 1] = nameStarts[i] + (buffer.get().toInt() and 0xFF)
        val names = ByteArray(nameStarts[count]).also(buffer::get)
        // Trailing bytes fail the read rather than being ignored.
        require(!buffer.hasRemaining()) { "${buffer.remaining()} bytes after the names" }

        PlaceIndex(
            bandsPerDegree = bandsPerDegree,
            latitudesE5 = latitudes,
            longitudesE5 = longitudes,
            populations = populations,
            countries = countries,
            countryCodes = countryCodes,
            nameStarts = nameStarts,
            names = names,
        )
    } catch (e: BufferUnderflowException) {
        // Every malformed file surfaces as IllegalArgumentException.
        throw IllegalArgumentException("The list of places ends early", e)
    }

    private fun ByteBuffer.ints(count: Int): IntArray {
        // Widened to Long so a count near Int.MAX_VALUE cannot overflow the byte total. The lambda
        // throws underflow itself, which read turns into its early-end error.
        check(remaining() >= count * 4L) { throw BufferUnderflowException() }
        // The int view starts at the current position but never moves this buffer, so the position
        // is advanced by hand.
        return IntArray(count).also { asIntBuffer().get(it) }.also { position(position() + count * 4) }
    }
}
