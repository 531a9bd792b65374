package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.CoroutineScope

/** AI-map readiness follows only installed-model presence. */
internal fun MindMapViewModel.refreshAiReady(settings: AppSettings): suspend CoroutineScope.() -> Boolean = {
    installedModelPath(settings) != null
}
