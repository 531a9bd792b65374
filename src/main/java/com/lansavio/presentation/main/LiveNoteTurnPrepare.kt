package com.lansavio.presentation.main

// Thin delegate to the suspending prepare step of a live note turn.
internal suspend fun LiveNoteTurn.prepareTurn() = prepare()
