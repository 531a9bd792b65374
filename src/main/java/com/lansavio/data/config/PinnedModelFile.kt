package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileSpec

/** A model file whose download URL and SHA-256 are fixed in code. */
interface PinnedModelFile {
    /**
     * Name, format and expected size of the file.
     */
    val spec: ModelFileSpec
    val url: String
    /**
     * The hash the file downloaded from [url] must match.
     */
    val sha256: String
}
