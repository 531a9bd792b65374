/*
 * Collects the recorder's snapshots with a fresh wasLive flag that starts false, so an initial
 * idle snapshot records no stop.
 */
package com.lansavio.presentation.sessions

import com.lansavio.presentation.main.ActiveRecorder
import kotlin.jvm.internal.Ref

suspend fun watchRecorder(
    activeRecorder: ActiveRecorder,
    model: SessionsViewModel,
) {
    val wasLive = Ref.BooleanRef()
    activeRecorder.current.collect(LiveTransitionCollector(wasLive, model))
}
