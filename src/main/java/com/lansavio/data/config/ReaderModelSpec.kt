package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileSpec

/** The pinned files of a runnable reader, with the direct URLs the downloader fetches from. */
data class ReaderModelSpec(
    val repo: String,
    val commit: String,
    val files: List<ReaderModelFile>,
) {
    val bytes: Long get() = files.sumOf { it.spec.bytes ?: it.spec.minBytes }
    val specs: List<ModelFileSpec> get() = files.map { it.spec }

    /**
     * Throws NoSuchElementException if no file carries this name; with duplicates the first wins.
     */
    fun file(name: String): ReaderModelFile = files.first { it.spec.name == name }
}
