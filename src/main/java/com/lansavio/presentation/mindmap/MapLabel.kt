/*
 * Node text is the fixed You label, a recording title, or free text.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.RecordingTitle

sealed interface MapLabel {
    data object You : MapLabel

    data class Recording(val title: RecordingTitle) : MapLabel

    data class Text(val text: String) : MapLabel
}
