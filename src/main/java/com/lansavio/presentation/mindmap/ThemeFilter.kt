package com.lansavio.presentation.mindmap

/** Which topics the theme filter shows. */
enum class ThemeFilter { CORE, RECENT, ALL }
