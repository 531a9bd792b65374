package com.lansavio.domain.repository

/**
 * There was not enough free memory to try.
 */
class NotEnoughMemoryException(val availableBytes: Long, val neededBytes: Long) :
    IllegalStateException(
        "Not enough free memory: ${availableBytes / BYTES_PER_MB} MB available, ${neededBytes / BYTES_PER_MB} MB needed",
    ) {

    private companion object {
        /**
         * These are binary megabytes, and the integer division truncates, so 1.5 MiB shows as 1
         * MB.
         */
        const val BYTES_PER_MB = 1024L * 1024L
    }
}
