package com.lansavio.data.audio

import java.io.File

/**
 * Filene et opptak har på disk: WAV-filen, indeksen og den komprimerte m4a-filen, som om ikke
 * annet er gitt ligger ved siden av WAV-filen med samme navn og endelsen .m4a.
 */
class RecordingAudioFiles(
    val wav: File,
    val index: File,
    val m4a: File = File(wav.parentFile, "${wav.nameWithoutExtension}.m4a"),
) {

    /** Den komprimerte filen mens den skrives: [m4a] med endelsen .new. */
    val m4aInProgress: File
        get() = File(m4a.path + ".new")

    /** Sletter alle filene; sann når WAV-filen, indeksen og m4a-filen er borte. */
    fun delete(): Boolean {
        // Every file is tried even if an earlier delete fails.
        wav.delete()
        index.delete()
        m4a.delete()
        m4aInProgress.delete()
        // m4aInProgress is not checked, so a leftover .new file does not make this false.
        return !wav.exists() && !index.exists() && !m4a.exists()
    }
}
