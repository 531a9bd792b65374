package com.lansavio.presentation.main

import com.lansavio.domain.model.RecordingLanguage

/**
 * Reverts the capture language when the engine refused `wanted` and ran `instead`.
 */
internal fun MainViewModel.takeBackRefusedLanguage(wanted: RecordingLanguage, instead: RecordingLanguage) {
    // Order matters: first the refused language, then the one actually running.
    takeBackLanguage(wanted, instead)
}
