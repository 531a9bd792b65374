/*
 * Gathers the mind map screen's state in one read-only value; every field has a default, so
 * MindMapUiState() starts at the root page, still loading, with no error.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.RecordingTitle

data class MindMapUiState(
    val key: MapKey = MapKey.Root,
    val page: MapPage = MapPage.Loading,
    val scene: MapScene? = null,
    val crumbs: List<CrumbView> = emptyList(),
    val childTrail: String = "",
    val titles: Map<String, RecordingTitle> = emptyMap(),
    val ai: AiState = AiState(),
    val job: MapJob? = null,
    val error: MindMapError? = null,
)
