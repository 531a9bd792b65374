package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.quickkey.QuickRecordingViewModel
import com.lansavio.ui.screens.SessionsScreen

internal class SessionsDestination(
    private val quickRecording: QuickRecordingViewModel,
    private val activity: MainActivity?,
    private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(
      scope: AnimatedContentScope,
      entry: NavBackStackEntry,
  ) {
    // Collection runs only while the lifecycle is at least STARTED, and each new recorder value
    // recomposes this destination.
    val recorder by quickRecording.recorder.collectAsStateWithLifecycle()
    val deepLinkTodoId = entry.arguments?.getString("todoId")
    // A null recorder gives false, so the return-to-recording button shows only during RECORDING.
    val canShowRecordingButton = recorder?.activity == ActiveRecorder.Activity.RECORDING
    val onEntryAction = SessionsEntryAction(entry = entry, activity = activity)

    SessionsScreen(
        openTodoId = deepLinkTodoId,
        takeNothingSaidNotice = onEntryAction,
        onNavigateToSettings = { navController.navigate("settings") },
        onNavigateToCategories = { navController.navigate("settings/categories") },
        onNavigateToSpeechModels = { navController.navigate("settings/advanced") },
        onNavigateToSessionDetails = { sessionId ->
          navController.navigate("session_details/$sessionId")
        },
        onNavigateToRecording = { sessionId, autostart ->
          // While a recording is live, return to the existing recording screen instead of
          // stacking a new `recording/{newId}?autostart={autostart}` instance on top; the
          // autostart request is ignored in that case.
          val live = quickRecording.recorder.value?.activity == ActiveRecorder.Activity.RECORDING
          val reused =
              live && navController.popBackStack("recording/{sessionId}?autostart={autostart}", false)
          if (!reused) {
            // Worked example: session 5 with autostart true navigates to
            // "recording/5?autostart=true".
            navController.navigate("recording/$sessionId?autostart=$autostart")
          }
        },
        onReturnToRecording = {
          // Pop everything above the recording destination
          navController.popBackStack("recording/{sessionId}?autostart={autostart}", inclusive = false)
        },
        recorderLive = canShowRecordingButton,
        onNavigateToSearch = { navController.navigate("search") },
        onNavigateToMindMap = { navController.navigate("mindmap") },
        onNavigateToIdeas = { navController.navigate("ideas") },
    )
  }
}
