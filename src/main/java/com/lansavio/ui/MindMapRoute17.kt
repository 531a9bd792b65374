/*
 * Hands the mind-map destination to a navigation graph, passing the controller straight to
 * MindMapDestination.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MindMapRoute17(private val navController: NavHostController) {
    /**
     * The back-stack entry argument is ignored.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { MindMapDestination(navController) }
}
