package com.belbelio.aichat.internal

import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * On-disk cache of state files, keyed by (model identity + settings + exact
 * prompt text). Files are named by the SHA-256 of that key and trimmed
 * least-recently-used first once they exceed [maxBytes].
 */
internal class PromptCache(
    private val dir: File,
    private val buildTag: String,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    /** Identity of the loaded model file: same path, size and mtime. */
    data class Model(val path: String, val length: Long, val lastModified: Long) {
        companion object {
            fun of(path: String): Model? = runCatching {
                val f = File(path)
                if (f.isFile && f.canRead()) Model(path, f.length(), f.lastModified()) else null
            }.getOrNull()
        }
    }

    /**
     * Cache file path for the given model + settings + prompt, or null when
     * the cache directory cannot be created. A path being returned does *not*
     * mean a file exists there.
     */
    fun pathFor(model: Model, settings: String, prompt: String): String? = runCatching {
        // Inside the inline runCatching this return exits pathFor itself with null; a failed
        // mkdirs is not an exception.
        if (!dir.isDirectory && !dir.mkdirs()) return null
        File(dir, "${key(model, settings, prompt)}$BIN").path
    }.getOrNull()

    /**
     * Marks `path` as most recently used, then trims the cache: orphaned
     * temporaries (older than [STALE_TMP_MS], so a live `.tmp` survives)
     * first, then the least-recently-used states beyond [maxBytes]. LRU order
     * is the file last-modified time.
     */
    fun afterUse(path: String) {
        runCatching {
            val now = System.currentTimeMillis()
            val kept = File(path).absoluteFile
            kept.setLastModified(now) // LRU touch
            val files = (dir.listFiles() ?: return@runCatching).filter { it.isFile }
            var total = 0L
            val lru = files.filterNot { file ->
                // Only a deleted temporary stops counting; a file we could
                // not delete keeps counting against the budget.
                file.name.endsWith(TMP) && now - file.lastModified() > STALE_TMP_MS && file.delete()
            }
            total = lru.sumOf { it.length() }
            // The file just touched is never evicted, even if oldest, so the total can stay above
            // maxBytes when it alone exceeds the budget. Temporaries count toward the total but
            // are never evicted here.
            lru.filter { it.name.endsWith(BIN) && it.absoluteFile != kept }
                .map { it to it.lastModified() }
                .sortedBy { it.second }
                .forEach { (file, _) ->
                    if (total <= maxBytes) return@runCatching
                    // Read the size before deleting, because a deleted file reports length 0.
                    val size = file.length()
                    if (file.delete()) total -= size // failed delete keeps counting
                }
        }
    }

    /**
     * Removes every cache file. Every file is attempted; true iff all deletes
     * succeeded (or there is no cache directory at all).
     */
    fun clear(): Boolean = runCatching {
        // An unlistable but existing directory yields false.
        val files = dir.listFiles() ?: return@runCatching !dir.isDirectory
        files.filter { it.isFile && (it.name.endsWith(BIN) || it.name.endsWith(TMP)) }
            .map { it.delete() }
            .all { it }
    }.getOrDefault(false)

    private fun key(model: Model, settings: String, prompt: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        fun number(value: Long) {
            md.update(ByteBuffer.allocate(8).putLong(value).array())
        }
        // Length-prefixed fields: boundaries cannot be forged by field content.
        fun text(s: String) {
            // Kotlin encodes as UTF-8, so the length prefix counts bytes rather than chars.
            val bytes = s.toByteArray()
            number(bytes.size.toLong())
            md.update(bytes)
        }
        text(model.path)
        number(model.length)
        number(model.lastModified)
        text(buildTag)
        text(settings)
        text(prompt)
        // 32 digest bytes give 64 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val BIN = ".bin"
        const val TMP = ".tmp"
        const val STALE_TMP_MS = 60_000L
        /**
         * 104,857,600 bytes (100 MiB).
         */
        const val DEFAULT_MAX_BYTES = 100L * 1024 * 1024
    }
}
