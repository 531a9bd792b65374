/*
 * Closed set of actions a strip pill can fire; being sealed, a when over StripTap must cover every
 * case.
 */
package com.lansavio.ui.screens

import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.NudgeId

sealed interface StripTap {
  data object Resume : StripTap

  /**
   * Retry and UseMobileData carry the FirstRunPart they act on.
   */
  data class Retry(val part: FirstRunPart) : StripTap

  data class UseMobileData(val part: FirstRunPart) : StripTap

  data class Answer(val id: NudgeId, val accepted: Boolean) : StripTap

  data object RetryMalayalam : StripTap

  data object OpenStorageSettings : StripTap

  data class OpenFirstNotes(val sessionId: String) : StripTap
}
