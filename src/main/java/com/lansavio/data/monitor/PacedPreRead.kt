/*
 * Reads chosen ranges of files in chunks and paces the reading through a Pace. Each Part's ranges
 * are widened to 16 KiB blocks and merged, then read chunk by chunk. A chunk that a Cached view
 * reports as having no missing bytes is skipped. Only missing bytes count toward newBytes and the
 * pace. An IOException on one file is recorded and the next file is read. A give-up from the pace
 * returns early with partial counts, and cancellation throws.
 */
package com.lansavio.data.monitor

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException

internal class PacedPreRead(

    private val residency: FileResidency = OsFileResidency,
    private val chunkBytes: Int = CHUNK_BYTES,
) {
    fun read(
        parts: List<Part>,
        pace: Pace,
        cancelled: () -> Boolean = { false },
    ): Outcome {
        val buffer = ByteArray(chunkBytes)
        val unreadable = mutableListOf<String>()
        val unseen = mutableListOf<Pair<String, String>>()
        var newBytes = 0L
        val spans = parts.map { it to spansOf(it) }
        // Counts every span byte, resident or not, so newBytes against totalBytes shows how much
        // actually had to be read.
        val totalBytes = spans.sumOf { (_, s) -> s.sumOf { it.last - it.first + 1 } }
        for ((part, sample) in spans) {
            val file = part.file
            try {
                RandomAccessFile(file, "r").use { source ->
                    val view = residency.open(file)
                    try {
                        // An Unseen file is still read in full; only its name and reason are
                        // recorded.
                        if (view is FileResidency.Unseen) unseen.add(file.name to view.why)
                        val channel = source.channel
                        for (span in sample) {
                            var offset = span.first
                            while (offset <= span.last) {
                                if (cancelled()) throw CancellationException("The pre-read was cancelled")
                                val take = minOf(chunkBytes.toLong(), span.last - offset + 1)
                                // A view that is not Cached treats the whole chunk as missing.
                                // Example: an 8 MiB chunk with 2 MiB missing is read in full, but
                                // only 2 MiB is counted.
                                val missing = (view as? FileResidency.Cached)?.missingBytes(offset, take) ?: take
                                if (missing > 0) {
                                    pace.awaitTurn(cancelled)
                                    if (pace.gaveUp) {
                                        return Outcome(newBytes, totalBytes, gaveUp = true, unreadable, unseen)
                                    }
                                    val read = readAt(channel, buffer, offset, take.toInt())
                                    // A read that returns no bytes, as at end of file, stops this
                                    // span and moves on to the next one.
                                    if (read <= 0) break
                                    // The count is capped by the bytes actually read, in case the
                                    // file ended mid-chunk.
                                    val counted = minOf(missing, read.toLong())
                                    newBytes += counted
                                    pace.took(counted)
                                }
                                offset += take
                            }
                        }
                    } finally {
                        (view as? FileResidency.Cached)?.close()
                    }
                }
            } catch (e: IOException) {
                unreadable.add("${file.name} (${e.javaClass.simpleName})")
            }
        }
        return Outcome(newBytes, totalBytes, gaveUp = pace.gaveUp, unreadable = unreadable, unseen = unseen)
    }

    // Widens the wanted ranges to aligned blocks within the file and joins overlapping or adjacent ones.
    private fun spansOf(part: Part): List<LongRange> {
        val fileBytes = part.file.length()
        // An empty file yields no spans and is not read.
        if (fileBytes <= 0) return emptyList()
        // Null ranges mean the whole file.
        val wanted = part.ranges ?: return listOf(0L until fileBytes)
        return wanted
            .filter { !it.isEmpty() && it.first < fileBytes }
            .map { it.first / ALIGN_BYTES * ALIGN_BYTES..minOf(fileBytes, (it.last / ALIGN_BYTES + 1) * ALIGN_BYTES) - 1 }
            .sortedBy { it.first }
            .fold(mutableListOf<LongRange>()) { joined, span ->
                val last = joined.lastOrNull()
                // A span that starts right after the previous end is joined too. So 0..16383 and
                // 16384..32767 merge into 0..32767.
                if (last != null && span.first <= last.last + 1) {
                    joined[joined.lastIndex] = last.first..maxOf(last.last, span.last)
                } else {
                    joined.add(span)
                }
                joined
            }
    }

    private fun readAt(channel: FileChannel, buffer: ByteArray, offset: Long, length: Int): Int {
        val target = ByteBuffer.wrap(buffer, 0, length)
        while (target.hasRemaining()) {
            // The positional read leaves the channel position alone. The loop repeats until the
            // buffer is full or end of file.
            val n = channel.read(target, target.position() + offset)
            if (n < 0) break
        }
        return target.position()
    }

    /**
     * Null ranges mean the whole file is read.
     */
    class Part(val file: File, val ranges: List<LongRange>? = null)

    class Outcome(
        val newBytes: Long,

        val totalBytes: Long,
        val gaveUp: Boolean,
        val unreadable: List<String>,

        val unseen: List<Pair<String, String>> = emptyList(),
    )

    companion object {
        /**
         * 8 MiB per read, which also caps how many bytes one awaitTurn covers.
         */
        const val CHUNK_BYTES: Int = 8 shl 20
        const val ALIGN_BYTES: Long = 16 * 1024
    }
}
