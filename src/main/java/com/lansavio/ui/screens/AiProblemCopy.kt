package com.lansavio.ui.screens

/**
 * Тексты карты проблемы AI: ресурсные строки + [onAction]. Текст действия
 * (`action`) — тоже строковый ресурс.
 */
class AiProblemCopy(
    val caption: Int,
    val notes: Int,
    val action: Int,
    val onAction: RecorderAction,
)
