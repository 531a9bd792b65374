package com.lansavio.ui.screens

import com.lansavio.domain.model.TranscriptionSegment

// The transcript lines to show. While recording, the last unfinished line
// stays on screen after it goes away until a newly finished line is saved.
class TranscriptLines private constructor(
  val lines: List<TranscriptionSegment>,
  /** The newest unfinished segment last seen, else null. */
  private val heard: TranscriptionSegment?,
  /** How many finished segments there were when `heard` was first seen. */
  private val savedWhenHeard: Int,
) {
  fun next(segments: List<TranscriptionSegment>, isRecording: Boolean): TranscriptLines {
    // Only the last segment counts as live. Earlier unfinished segments are counted as saved.
    val live = segments.lastOrNull()?.takeUnless { it.isComplete() }
    val savedSoFar = segments.size - if (live != null) 1 else 0
    if (live != null) {
      // While the same line stays live, keep its original count so a later save is measured
      // against it.
      return TranscriptLines(segments, heard = live, savedWhenHeard = if (live == heard) savedWhenHeard else savedSoFar)
    }

    // The live line is gone but nothing new was saved: keep showing it.
    if (heard != null && isRecording && savedSoFar == savedWhenHeard) {
      // For example, 4 lines were saved when it was heard and there are still 4, so 5 lines show.
      return TranscriptLines(segments + heard, heard = heard, savedWhenHeard = savedWhenHeard)
    }
    // Recording stopped or a new line was saved, so the remembered line is dropped.
    return TranscriptLines(segments, heard = null, savedWhenHeard = savedSoFar)
  }

  companion object {
    val None = TranscriptLines(emptyList(), null, 0)

    /** The segment's id, or a fixed key for the newest line while it is unfinished. */
    fun keyOf(segment: TranscriptionSegment, isNewest: Boolean): String =
      if (isNewest && !segment.isComplete()) LIVE_KEY else segment.id

    private const val LIVE_KEY = "live-line"
  }
}
