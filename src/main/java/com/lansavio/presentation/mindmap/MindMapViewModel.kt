package com.lansavio.presentation.mindmap

/** Ellipsis. */
private const val GONE = "\u2026"
