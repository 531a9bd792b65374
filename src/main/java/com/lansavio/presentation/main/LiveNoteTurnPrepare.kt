package com.lansavio.presentation.main

import com.lansavio.domain.usecase.sync.LiveNoteTurn

// Thin delegate to the suspending prepare step of a live note turn.
internal suspend fun LiveNoteTurn.prepareTurn() = prepare()
