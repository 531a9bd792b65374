package com.lansavio.data.monitor

import android.os.SharedMemory
import android.system.ErrnoException
import java.nio.ByteBuffer
import java.util.Random
import kotlin.math.min

/**
 * The room [SharedMemory] offers.
 *
 * What is asked of the room is only that its memory is taken; the bytes written into it are
 * generated from a fixed seed.
 */
object SharedMemoryRoom : ParseRoom {
    @Throws(ErrnoException::class)
    override fun open(bytes: Long): ParseRoom.Held {
        // SharedMemory.create takes an Int and rejects a zero size, so the request is clamped: 0
        // becomes one 4096-byte page, and anything past Int.MAX_VALUE is cut to it.
        val shared = SharedMemory.create(NAME, bytes.coerceIn(PAGE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        val buffer = try {
            shared.mapReadWrite()
        } catch (e: Throwable) {
            shared.close()
            throw e
        }
        return Room(shared, buffer)
    }

    // The mapping and the shared memory behind it, closed together.
    private class Room(
        private val shared: SharedMemory,
        private val buffer: ByteBuffer,
    ) : ParseRoom.Held {
        @Volatile
        override var bytes: Long = 0L
            private set

        override fun take(bytes: Long) {
            check(!closed) { "The room was given back" }
            // The argument is how much more to take, and the end is capped at the mapping: with a
            // capacity of 8192, holding 6000 and taking 4000 stops at 8192.
            val end = min(buffer.capacity().toLong(), this.bytes + bytes).toInt()
            // From where the room had stopped, so earlier bytes are not written again.
            var at = this.bytes.toInt()
            while (at < end) {
                // A chunk stops at the end of FILL so the pattern wraps: at 65000, at most 536
                // bytes are written before starting over at offset 0.
                val n = min(FILL.size - at % FILL.size, end - at)
                buffer.position(at)
                buffer.put(FILL, at % FILL.size, n)
                at += n
            }
            // Stamp the first eight bytes of each newly started page with its offset.
            var page = (this.bytes.toInt() + PAGE - 1) / PAGE * PAGE
            while (page + 8 <= end) {
                buffer.putLong(page, page.toLong() xor 0x5A7021C0FFEEL)
                page += PAGE
            }
            this.bytes = end.toLong()
        }

        private var closed = false

        override fun close() {
            if (closed) return
            closed = true
            // The mapping before the memory that backs it.
            SharedMemory.unmap(buffer)
            shared.close()
        }
    }

    private const val NAME = "lansavio-parse-room"
    private const val PAGE = 4096
    private const val SEED = 0x5A7021C0FFEEL

    // 64 KiB of seeded random bytes, repeated across the room.
    private val FILL = ByteArray(64 * 1024).also { Random(SEED).nextBytes(it) }
}
