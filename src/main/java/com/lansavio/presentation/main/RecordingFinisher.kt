package com.lansavio.presentation.main

/**
 * True while a recording session other than [besides] holds the shared flow.
 */
fun ActiveRecorder.Snapshot?.isLiveCapture(besides: String? = null): Boolean =
    this != null &&
        activity != ActiveRecorder.Activity.IDLE &&
        sessionId != besides
