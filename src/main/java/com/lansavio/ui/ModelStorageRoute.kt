/*
 * Wraps ModelStorageScreen in ClearOfCameraBand and maps its back request to a pop on the held
 * NavHostController.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.ModelStorageScreen

/** Model-storage slot: adapts ModelStorageScreen to the composable route content shape. */
internal class ModelStorageRoute(
    private val navController: NavHostController,
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ClearOfCameraBand {
            // The previousBackStackEntry check stops a pop from the start destination, so back
            // there is a no-op instead of clearing the graph.
            ModelStorageScreen(
                onNavigateBack = {
                    if (navController.previousBackStackEntry != null) navController.popBackStack()
                },
            )
        }
    }
}
