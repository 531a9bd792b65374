/*
 * Maps each first-run snapshot to its aiModelPending flag, giving a Boolean flow.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.firstrun.FirstRunSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun Flow<FirstRunSnapshot>.`aiModel pending?`(): Flow<Boolean> = map { state -> state.aiModelPending }
