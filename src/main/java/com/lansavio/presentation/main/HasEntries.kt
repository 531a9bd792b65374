/*
 * Maps each emitted map to true when it holds at least one entry.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun Flow<Map<*, *>>.`has entries?`(): Flow<Boolean> = map { it.isNotEmpty() }
