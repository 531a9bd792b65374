/*
 * Puts the search screen inside ClearOfCameraBand and turns its callbacks into moves on the shared
 * NavHostController. Back pops only when another entry lies below, and opening a session builds a
 * session_details route with query parameters.
 */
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
              navController.popBackStack()
            }
          },
          onSessionOpen = { sessionId, highlightMessageId, initialTab ->
            val route = buildString {
              // Worked example: session 7 with highlight 12 gives
              // "session_details/7?highlightId=12&initialTab=X", and with a null highlight gives
              // "session_details/7?initialTab=X". initialTab always comes last, so no "&" is left
              // at the end.
              append("session_details/$sessionId?")
              if (highlightMessageId != null) {
                append("highlightId=$highlightMessageId&")
              }
              append("initialTab=$initialTab")
            }
            navController.navigate(route)
          },
      )
    }
  }
}
