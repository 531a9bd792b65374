package com.lansavio.presentation.main

import com.lansavio.data.datasource.ModelFileInspector
import com.lansavio.domain.modelfile.ModelFileState

import java.io.File

/**
 * Reads the state of the model file at [path].
 */
internal fun inspectModel(path: String): ModelFileState =
    ModelFileInspector.aiModel(File(path))
