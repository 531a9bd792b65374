/*
 * Shows the language-model download screen inside a box, passing the view model's recommended
 * variant and the same leave callback for both exit slots. Start and retry both set
 * downloadStartedHere to true before asking the view model to act, so the caller can tell a
 * download begun here from one that finished earlier.
 */
package com.lansavio.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lansavio.domain.model.DownloadState
import com.lansavio.presentation.setup.AiModelDownloadViewModel
import com.lansavio.ui.screens.LlmDownloadScreen

@Composable
internal fun BoxScope.ClearOfCameraBandContent(
  shownState: DownloadState,
  aiModel: AiModelDownloadViewModel,
  downloadStartedHere: MutableState<Boolean>,
  leave: () -> Unit,
) {
      LlmDownloadScreen(
            shownState,
            aiModel.recommendedLlmVariant,
            {
                  // Set before starting, so a Completed state caused by this call is not shown as
                  // idle.
                  downloadStartedHere.value = true
                  aiModel.startLlmDownload()
                },
            leave,
            {
                  downloadStartedHere.value = true
                  aiModel.retryLlmDownload()
                },
            leave,
            true,
        )
}
