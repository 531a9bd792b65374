package com.lansavio.ui.screens.mindmap

import com.lansavio.presentation.mindmap.MapTarget
import com.lansavio.presentation.mindmap.ThemeFilter

/** What the map can ask of its host, bundled. */
class MapActions(
    val onOpen: (MapTarget) -> Unit,
    val onFilter: (ThemeFilter) -> Unit,
    val onQuery: (String) -> Unit,
    val onMapOlder: () -> Unit,
    val onCancelOlder: () -> Unit,
    val onPin: (Boolean) -> Unit,
    val onUpdate: () -> Unit,
    val onMapRecording: () -> Unit,
)
