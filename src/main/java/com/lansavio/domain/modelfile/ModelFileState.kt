package com.lansavio.domain.modelfile

/**
 * What a model file's bytes prove.
 */
enum class ModelFileState {
    /**
     * There and consistent: the expected size, and leading bytes that match the file's format.
     */
    Intact,

    /** Not there, or empty. */
    Missing,

    /** There and wrong: the wrong length, or leading bytes that do not match the format. */
    Damaged,

    /**
     * There and of the expected size, but the header could not be read.
     */
    Unreadable,
}
