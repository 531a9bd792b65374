/*
 * Hosts the ideas destination by drawing the ideas content, built with the same navigation
 * controller, inside an area kept clear of the camera band.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lansavio.ui.design.ClearOfCameraBand

internal class IdeasComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ClearOfCameraBand {
            IdeasContent(navController = navController).invoke(this)
        }
    }
}
