package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.SearchScreen

internal class ClearOfCameraBandDestination(
    private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Search is laid out clear of the camera band.
    ClearOfCameraBand {
      SearchScreen(
          onNavigateBack = {
            if (navController.previousBackStackEntry != null) {
              // Popping only when a previous entry exists keeps back from emptying the stack when
              // search is the start destination.
              navController.popBackStack()
            }
          },
          // A search hit names the recording, the query and a time, none of which is a segment
          // id or a tab: the recording opens on its default tab.
          onNavigateToSession = { sessionId, _, _ ->
            navController.navigate(recordingRoute(sessionId, segmentId = null))
          },
      )
    }
  }
}
