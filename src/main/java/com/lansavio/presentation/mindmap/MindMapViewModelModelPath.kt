package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the path of the installed model for the given settings.
 */
internal class MindMapViewModelModelPath(
    private val model: MindMapViewModel,
    private val settings: AppSettings,
) {
    /**
     * scope is ignored; the result depends only on the captured settings.
     */
    operator fun invoke(scope: CoroutineScope): String? = model.installedModelPath(settings)
}
