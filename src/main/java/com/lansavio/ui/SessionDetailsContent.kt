/*
 * Connects the session details screen to navigation, giving each of its callbacks a lambda that
 * navigates to a fixed route. Each lambda is remembered per navigation controller, so the screen
 * gets the same instances across recompositions until the controller changes.
 */
package com.lansavio.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.lansavio.ui.screens.SessionDetailsScreen

internal class SessionDetailsContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        val onSessionsBack = remember(navController) {
            {
                // Back pops only when there is an earlier entry, so the first entry is never
                // removed.
                if (navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else Unit
                Unit
            }
        }
        val onSessionDetailsLlmDownload = remember(navController) {
            { navController.navigate("llm_download_standalone") }
        }
        val onSessionDetailsSettings = remember(navController) {
            { navController.navigate("settings") }
        }
        val onSessionDetailsOpenMindmap = remember(navController) {
            { sessionId: String ->
                navController.navigate("mindmap/session/" + sessionId)
                Unit
            }
        }
        val onSessionDetailsIdeas = remember(navController) {
            { navController.navigate("ideas") }
        }
        // The speech models callback leads to the advanced settings route.
        val onSessionDetailsAdvancedSettings = remember(navController) {
            { navController.navigate("settings/advanced") }
        }
        SessionDetailsScreen(
            onNavigateBack = onSessionsBack,
            onNavigateToLlmDownload = onSessionDetailsLlmDownload,
            onNavigateToSettings = onSessionDetailsSettings,
            onNavigateToMindMap = onSessionDetailsOpenMindmap,
            onNavigateToIdeas = onSessionDetailsIdeas,
            onNavigateToSpeechModels = onSessionDetailsAdvancedSettings,
        )
    }
}
