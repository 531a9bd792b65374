package com.lansavio.ui.screens

import com.lansavio.ui.R

/**
 * Тексты AI-карты на время загрузки модели.
 */
object AiComingCopy {
    /**
     * Holds a string resource id, not text; resolve it before display.
     */
    val caption: Int = R.string.g_rec_ai_downloading
    val notes: Int = R.string.g_rec_notes_downloading
}
