package com.lansavio.data.monitor

import java.io.File

/**
 * Paces loading of the on-device AI model from [file].
 */
interface AiModelLoadPacing {
    /**
     * Gives the pacing for loading the model stored in this file.
     */
    fun aiLoad(file: File): PacedAiLoad
}
