package com.lansavio.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.ui.screens.MainScreen
import com.lansavio.ui.screens.NothingSaidNotice

/**
 * Content of the main destination. Apart from opening the advanced settings, its callbacks act only
 * while [backStackEntry] is still the top of the back stack.
 */
@Composable
internal fun MainScreenContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Checked when a callback runs, not when composed, so a tap that lands after another
    // destination has covered this entry does nothing.
    val onTop = remember(navController, backStackEntry) { { navController.currentBackStackEntry == backStackEntry } }
    MainScreen(
        {
            if (onTop() && navController.previousBackStackEntry != null) navController.popBackStack()
        },
        {
            // Posted to the previous entry's saved state so the screen below picks the notice up.
            if (onTop()) {
              navController.previousBackStackEntry?.savedStateHandle?.let {
                NothingSaidNotice.post(it, SystemClock.elapsedRealtime())
              }
            }
        },
        {
            // Keeps the sessions entry and drops everything above it; nothing happens if no entry
            // with that route is on the stack.
            if (onTop()) navController.popBackStack("sessions?todoId={todoId}", inclusive = false)
        },
        { navController.navigate("settings/advanced") },
        {
            if (onTop()) navController.navigate("sessions")
        },
    )
}
