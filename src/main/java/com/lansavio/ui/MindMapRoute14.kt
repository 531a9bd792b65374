package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Mind-map route: adapts MindMapDestination to the composable route content shape. */
internal class MindMapRoute14(private val navController: NavHostController) {
    /**
     * The back-stack entry is unused; MindMapDestination receives only the controller, so route
     * arguments never reach it.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MindMapDestination(navController)
    }
}
