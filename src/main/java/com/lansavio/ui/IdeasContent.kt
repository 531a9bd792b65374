/*
 * Connects the ideas screen to navigation: back pops the back stack, and opening a recording
 * navigates to a route built from a session id and an optional segment id.
 */
package com.lansavio.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.lansavio.ui.screens.IdeasScreen

internal class IdeasContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        val onIdeasBack = remember(navController) {
            {
                // Popping only when an earlier entry exists keeps the first entry on the stack
                // rather than leaving it empty.
                if (navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else Unit
                Unit
            }
        }
        val onIdeasRecord = remember(navController) {
            { sessionId: String, segmentId: String? ->
                navController.navigate(
                    recordingRoute(sessionId, segmentId),
                )
                Unit
            }
        }
        IdeasScreen(
            onNavigateBack = onIdeasBack,
            onOpenRecording = onIdeasRecord,
        )
    }
}
