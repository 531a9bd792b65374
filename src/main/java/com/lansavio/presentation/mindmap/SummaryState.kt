package com.lansavio.presentation.mindmap

/**
 * How current the root's summary is.
 */
enum class SummaryState { NONE, STALE, CURRENT }
