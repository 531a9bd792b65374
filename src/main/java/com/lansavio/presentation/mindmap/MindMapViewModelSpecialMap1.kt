package com.lansavio.presentation.mindmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps stored theme names to filters; unknown names fall back to [ThemeFilter.CORE]. */
internal fun Flow<String>.toThemeFilter(): Flow<ThemeFilter> = map { name ->
    ThemeFilter.entries.find { it.name == name } ?: ThemeFilter.CORE
}
