package com.lansavio.presentation.main

/** Accepts a snapshot and does nothing with it. */
private suspend fun captureEndSnapshot(
    snapshot: ActiveRecorder.Snapshot,
) = Unit
