/*
 * A closed set of mind-map failures, so a when over them can be exhaustive; every case is a
 * singleton except OlderStopped, which carries a mapped count.
 */
package com.lansavio.presentation.mindmap

/** Errors the mind map can report. */
sealed interface MindMapError {
  data object Pin : MindMapError
  data class OlderStopped(val mapped: Int) : MindMapError
  data object Save : MindMapError
  data object TooShort : MindMapError
  data object MapUnreadable : MindMapError
  data object SummaryUnreadable : MindMapError
  data object ModelFailed : MindMapError
  data object NoModel : MindMapError

  data object Load : MindMapError
}
