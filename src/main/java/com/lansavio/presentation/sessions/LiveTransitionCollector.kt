/*
 * Watches recorder snapshots and sets the model's lastStopAt to the current time when one goes
 * from live to not live, with null counting as not live; wasLive holds the previous emission's
 * state.
 */
package com.lansavio.presentation.sessions

import com.lansavio.presentation.main.ActiveRecorder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class LiveTransitionCollector(
    private val wasLive: Ref.BooleanRef,
    private val model: SessionsViewModel,
) : FlowCollector<ActiveRecorder.Snapshot?> {

    override suspend fun emit(value: ActiveRecorder.Snapshot?) {
        val live = value.isLive()
        if (wasLive.element && !live) model.lastStopAt.value = model.phone.nowMs()
        wasLive.element = live
    }
}
