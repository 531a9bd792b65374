package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileSpec

/** A pinned file of a reader model, carrying its own [url] and [sha256]. */
data class ReaderModelFile(
    override val spec: ModelFileSpec,
    override val url: String,
    override val sha256: String,
) : PinnedModelFile
