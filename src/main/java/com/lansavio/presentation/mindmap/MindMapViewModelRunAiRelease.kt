/*
 * Wraps releaseModel as a CoroutineScope block for the map's AI model.
 */
package com.lansavio.presentation.mindmap

import kotlinx.coroutines.CoroutineScope

internal fun MindMapViewModel.runAiRelease(): suspend CoroutineScope.() -> Unit = {
    releaseModel()
}
