@file:JvmName("SpeechRecognizersKt")

package com.lansavio.feature.stt.datasource

import com.lansavio.data.monitor.LoadStop
import com.lansavio.data.monitor.SpeechModelLoadPacing

import java.io.File

/**
 * Load through the pacing that fits the use: a live recording goes through the
 * recorder load, which takes [stop]; a file goes through the other load, which
 * takes [cancelled].
 */
fun <T> SpeechModelLoadPacing.loadFor(
    use: RecognizerUse,
    name: String,
    files: List<File>,
    parseBytes: Long,
    cancelled: () -> Boolean,
    stop: () -> LoadStop?,
    load: () -> T
): T = when (use) {
    // LIVE uses only stop and FILE uses only cancelled; the other callback is ignored. With no
    // else branch, a new RecognizerUse needs its own branch here.
    RecognizerUse.LIVE -> recorderLoad(name, files, parseBytes, stop, load)
    RecognizerUse.FILE -> otherLoad(name, files, parseBytes, cancelled, load)
}
