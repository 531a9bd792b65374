/*
 * Renders one named first-run gallery entry as a static screen. The name is tried first against
 * the setup map, which gives an onboarding screen inside ClearOfCameraBand. Otherwise it gives a
 * home state drawn through the same list the home screen uses, with every callback a no-op except
 * two that write to the log. Nothing is drawn when neither lookup matches.
 */
package com.lansavio.ui.debug

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lansavio.domain.usecase.todo.ReminderPrompt
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.presentation.sessions.SessionsUiState
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.rememberNoticeState
import com.lansavio.ui.screens.HomeList
import com.lansavio.ui.screens.OnboardingScreen

@Composable
fun FirstRunGalleryScreen(name: String, category: (String) -> String) {
  val setup = FirstRunGallery.setup[name]
  val home = FirstRunGallery.home(name, category)
  // Both lookups run before the branch, so a name found in setup shows onboarding even if home
  // also returns a state.
  when {
    setup != null ->
      ClearOfCameraBand {
        OnboardingScreen(
            state = setup,
            actions = GalleryFirstRunActions,
            onRecord = { Log.i("LansavioFirstRun", "Gallery: record") },
        )
      }
    // With no match on either side, this when has no else branch and the screen stays empty.
    home != null -> HomePreview(state = home)
  }
}

@Composable
private fun HomePreview(state: SessionsUiState) {
  BoxWithConstraints(
      modifier = Modifier.fillMaxSize().background(Grille.colors.void).systemBarsPadding()) {
        // Height is measured inside the system-bar padding; a 550dp area is compact, while 600dp
        // or more is not.
        val compact = maxHeight < COMPACT_HEIGHT
        // Static preview: no-op callbacks and a plain list state.
        Column(modifier = Modifier.fillMaxSize()) {
          // The same call as the home screen's list (SessionsListContent), with nothing wired.
          HomeList(
              state = state,
              compact = compact,
              listState = rememberLazyListState(),
              now = System.currentTimeMillis(),
              showAllTodos = false,
              reminderPrompt = ReminderPrompt.None,
              notices = rememberNoticeState(),
              onSeeAllTodos = {},
              onSeeSuggestions = {},
              onOpenIdeas = {},
              onOpenNotificationSettings = {},
              onAutoCompleteTodo = { _, _ -> },
              onOpenTodoSession = {},
              onOpenTodoRecording = {},
              onClearError = {},
              onStripTap = { Log.i("LansavioFirstRun", "Gallery: strip $it") },
              modifier = Modifier.weight(1f),
          )
        }
      }
}

/**
 * Boundary for the compact flag passed to HomeList.
 */
private val COMPACT_HEIGHT = 600.dp
