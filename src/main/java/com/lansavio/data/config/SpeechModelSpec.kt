package com.lansavio.data.config

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileSpec

/** A speech archive, fully pinned: the URL of each file, its sha256 and byte size. */
data class SpeechModelSpec(
    val id: SpeechModelId,
    /** Directory the archive unpacks to. */
    val folder: String,
    val files: List<SpeechModelFile>,
    val vocabulary: SpeechModelFile? = null,
) {
    /**
     * specs and bytes cover only files; the optional vocabulary field is not counted in either.
     */
    val specs: List<ModelFileSpec> get() = files.map { it.spec }
    val bytes: Long get() = files.sumOf { it.spec.bytes ?: it.spec.minBytes }
}
