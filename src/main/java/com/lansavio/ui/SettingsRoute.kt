/*
 * Wraps SettingsScreen in ClearOfCameraBand and maps each of its callbacks to a controller action:
 * back becomes a guarded pop, and the other five push fixed route strings.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.SettingsScreen

/** Settings slot: adapts SettingsScreen to the composable route content shape. */
internal class SettingsRoute(
    private val navController: NavHostController,
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ClearOfCameraBand {
            // Each string must match a route registered on the NavHost, otherwise navigate throws
            // IllegalArgumentException; back pops only when a previous entry exists, leaving the
            // start destination in place.
            SettingsScreen(
                onNavigateBack = {
                    if (navController.previousBackStackEntry != null) navController.popBackStack()
                },
                onNavigateToAdvanced = { navController.navigate("settings/advanced") },
                onNavigateToCategories = { navController.navigate("settings/categories") },
                onNavigateToLicenses = { navController.navigate("licenses") },
                onNavigateToLlmDownload = { navController.navigate("llm_download_standalone") },
                onNavigateToModels = { navController.navigate("settings/models") },
            )
        }
    }
}
