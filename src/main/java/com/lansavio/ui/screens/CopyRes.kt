package com.lansavio.ui.screens

/**
 * Ссылка на строку локализации: `id` (R.string.x) + аргументы форматирования.
 */
data class CopyRes(val id: Int, val args: List<Any> = emptyList())
