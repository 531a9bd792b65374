package com.lansavio.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

/** Emits once when collection starts. */
internal suspend fun FlowCollector<Unit>.audioStorageOnStart() = emit(Unit)
