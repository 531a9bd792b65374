package com.lansavio.ui.screens.mindmap

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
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
