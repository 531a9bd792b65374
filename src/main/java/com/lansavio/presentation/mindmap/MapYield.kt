package com.lansavio.presentation.mindmap

import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.capturing

import kotlinx.coroutines.flow.StateFlow

/**
 * Decides when map inference must yield: to the recorder while it is capturing, or to another
 * finishing job that is busy.
 */
class MapYield(
  private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
  private val finishingBusy: StateFlow<Boolean>,
) {
  /** Set once the map work yielded because of the recorder. */
  var forRecording: Boolean = false
    private set

  /** Map yields to the recorder while it is capturing; remembers that in [forRecording]. */
  fun toRecorder(): Boolean = recorder.value.capturing.also { if (it) forRecording = true }

  /**
   * Sets the flag without checking the recorder; nothing here clears it.
   */
  fun stoppedByRecorder() {
    forRecording = true
  }

  /** True when the recorder is capturing or a finishing job is still busy. */
  fun olderRun(): Boolean = toRecorder() || finishingBusy.value
}
