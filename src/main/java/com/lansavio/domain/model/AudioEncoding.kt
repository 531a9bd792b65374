package com.lansavio.domain.model

/**
 * How recorded audio is encoded on disk.
 */
enum class AudioEncoding {
    /**
     * An exhaustive when over this enum must handle both encodings.
     */
    WAV,

    AAC,
}
