package com.lansavio.data.repository

import com.lansavio.data.monitor.ModelMemoryLines

import java.io.File

/**
 * Loads a model, recording memory lines around the load.
 * Unloads right after a successful load when unloadWhenLoaded is set.
 */
private suspend fun LlmRepositoryImpl.loadModelTracked(
    modelPath: String,
    systemPrompt: String,
    file: File
): Result<Unit> {
    val token = memoryLines.begin()
    val result = llmDataSource.loadModel(modelPath, systemPrompt, nThreadsHint)
    // Memory lines are closed after every load attempt, and failures are flagged.
    memoryLines.end(
        token,
        ModelMemoryLines.Event.LOAD,
        file.name,
        result.isFailure,
        llmDataSource.loadSettings
    )
    if (result.isSuccess) {
        loadedModelPath = modelPath
        // The first answer after a fresh load waits on the answer floor.
        firstAnswerOf = file.name
    }
    // loadedModelPath and firstAnswerOf stay set, and the caller receives the unload result
    // instead of the load result.
    if (result.isSuccess && unloadWhenLoaded) {
        return unloadAfterLoad()
    }
    return result
}
