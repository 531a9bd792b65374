/*
 * Wraps AdvancedSettingsScreen in ClearOfCameraBand and turns its back request into a guarded pop
 * on the held NavHostController.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.AdvancedSettingsScreen

/** Advanced-settings slot: adapts AdvancedSettingsScreen to the composable route content shape. */
internal class AdvancedSettingsRoute(
    private val navController: NavHostController,
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ClearOfCameraBand {
            // Back pops only when a previous entry exists, so at the start destination it does
            // nothing rather than emptying the stack.
            AdvancedSettingsScreen(
                onNavigateBack = {
                    if (navController.previousBackStackEntry != null) navController.popBackStack()
                },
            )
        }
    }
}
