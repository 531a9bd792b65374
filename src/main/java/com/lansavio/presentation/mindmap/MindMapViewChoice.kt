package com.lansavio.presentation.mindmap

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session-scoped view choice: `true` = list, `false` = map,
 * null = not chosen yet. Kept in memory only, so it ends with the process.
 */
@Singleton
class MindMapViewChoice @Inject constructor() {
    private val _list = MutableStateFlow<Boolean?>(null)
    val list: StateFlow<Boolean?> = _list.asStateFlow()
    /**
     * Only choose writes the value, and it takes a non-null Boolean, so null never returns once
     * set.
     */
    fun choose(list: Boolean) { _list.value = list }
}
