package com.lansavio.data.datasource

/**
 * A file's computed [sha256] next to the hash it is [pinned] to. [sha256] may be null.
 */
data class PinnedFileHash(val name: String, val sha256: String?, val pinned: String) {
    /**
     * [pinned] is non-null, so a null [sha256] never matches.
     */
    val matches: Boolean get() = sha256 == pinned
}
