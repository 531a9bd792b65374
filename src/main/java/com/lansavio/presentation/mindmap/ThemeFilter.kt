package com.lansavio.presentation.mindmap

/** Which topics the theme filter shows. */
internal enum class ThemeFilter { CORE, RECENT, ALL }
