package com.lansavio.domain.model

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Why a model download or install step failed — a fixed classification so a consumer
 * can tell what went wrong without parsing exception messages or cause text.
 */
enum class DownloadFailure {
    /** The connection dropped, or the answer was cut off before it arrived whole. */
    NO_CONNECTION,

    /** The device ran out of storage while writing the model. */
    NOT_ENOUGH_STORAGE,

    /** The server answered, but could not deliver. */
    SERVER,

    /**
     * The connection was refused outright by the OS (EPERM), before the host was ever asked.
     */
    BLOCKED,
    /**
     * Given when no checked link of the cause chain matches.
     */
    OTHER;

    companion object {
        /**
         * How many links of a cause chain are checked. The bound also keeps a self-referential
         * chain from looping.
         */
        private const val MAX_CAUSE_DEPTH = 6

        /**
         * Classify a failure from its cause chain.
         *
         * Every link, up to [MAX_CAUSE_DEPTH], is checked before falling back to [OTHER].
         */
        fun of(error: Throwable): DownloadFailure {
            var current: Throwable? = error
            // The error itself is the first of the six links checked.
            repeat(MAX_CAUSE_DEPTH) {
                // The first link that classifies wins, so an outer DownloadException overrides
                // anything in its causes.
                current?.classify()?.let { return it }
                current = current?.cause
            }
            return OTHER
        }

        private fun Throwable.classify(): DownloadFailure? = when {
            // Keeps the classification already carried instead of reading its message.
            this is DownloadException -> failure
            // The OS refused the socket itself; this must not fall through to NO_CONNECTION below.
            this is SocketException && message.orEmpty().contains("EPERM") -> BLOCKED
            // Any SocketException without EPERM lands here.
            this is UnknownHostException ||
                this is SocketException ||
                this is SocketTimeoutException ||
                this is EOFException -> NO_CONNECTION
            // "unexpected end of stream" surfaces as a non-EOF IOException when a read is cut off.
            this is IOException &&
                message.orEmpty().contains("unexpected end of stream") -> NO_CONNECTION
            // Checked last, so a cut-off read or a socket failure is never reported as full
            // storage.
            this is IOException && mentionsFullStorage() -> NOT_ENOUGH_STORAGE
            else -> null
        }

        /** Checks the message for both the errno name and its text. */
        private fun IOException.mentionsFullStorage(): Boolean =
            message.orEmpty().let { it.contains("ENOSPC") || it.contains("No space left") }
    }
}
