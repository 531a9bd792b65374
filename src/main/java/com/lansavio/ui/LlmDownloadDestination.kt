package com.lansavio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavHostController
import com.lansavio.domain.model.DownloadState
import com.lansavio.presentation.setup.AiModelDownloadViewModel
import com.lansavio.ui.design.ClearOfCameraBand

/**
 * Content of the llm_download destination. A download that already completed before this screen
 * started one is shown as idle; one started here pops the standalone route once it completes.
 */
@Composable
internal fun LlmDownloadDestination(
  llmDownloadState: State<DownloadState>,
  navController: NavHostController,
  aiModel: AiModelDownloadViewModel,
) {
    // Saveable so the flag survives recreation; otherwise a download that completes after a
    // rotation would look pre-existing and never pop.
    val downloadStartedHere = rememberSaveable { mutableStateOf(false) }
    // Keyed on the state value, so this reruns on every download state change.
    LaunchedEffect(llmDownloadState.value) {
      if (
        downloadStartedHere.value &&
          (llmDownloadState.value is DownloadState.Completed)
      ) {
        // Only the standalone route is popped on completion; reaching this screen by another route
        // leaves it in place.
        if (navController.currentDestination?.route == "llm_download_standalone") {
          navController.popBackStack()
        }
      }
    }
    // Once a download starts here, the real state passes through, including Completed.
    val llmDownloadShownState =
      if (!downloadStartedHere.value && (llmDownloadState.value is DownloadState.Completed)) {
        DownloadState.Idle
      } else {
        llmDownloadState.value
      }
    // Pops only when there is a previous destination, so the start of the graph is never left.
    val leaveLlmDownload = remember(navController) { { if (navController.previousBackStackEntry != null) navController.popBackStack() } }
    ClearOfCameraBand {
      ClearOfCameraBandContent(
        llmDownloadShownState,
        aiModel,
        downloadStartedHere,
        leaveLlmDownload,
      )
    }
}
