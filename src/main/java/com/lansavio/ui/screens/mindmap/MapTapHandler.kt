package com.lansavio.ui.screens.mindmap

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lansavio.presentation.mindmap.MapTarget

/**
 * Pointer-tap dispatch for the map. A tap opens the target hit within half the touch size;
 * a tap on empty space does nothing. The handler reads `open` through a [currentOpen] State
 * so the gesture keeps the latest callback.
 */
internal suspend fun PointerInputScope.detectMapTaps(
    hits: MapHits,
    currentOpen: State<(MapTarget) -> Unit>,
) = detectTapGestures { position ->
    hits.find(position, (TOUCH / 2).toPx())?.let(currentOpen.value::invoke)
}

/** The map's tap handling as a pointer-input block, opening through [open]. */
internal fun mapTapGesture(hits: MapHits, open: (MapTarget) -> Unit): suspend PointerInputScope.() -> Unit = {
    detectMapTaps(hits, mutableStateOf(open))
}
