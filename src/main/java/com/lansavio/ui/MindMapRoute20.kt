/*
 * Exposes MindMapDestination as route content, forwarding the held controller unchanged.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MindMapRoute20(
    private val navController: NavHostController,
) {
    /**
     * The NavBackStackEntry parameter goes unused; only the controller reaches the destination.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MindMapDestination(navController)
    }
}
