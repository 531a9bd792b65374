/*
 * Adds the licenses destination to a navigation graph, rendering LicensesScreen inside
 * ClearOfCameraBand and giving it a back action that pops the controller's back stack.
 */
package com.lansavio.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.LicensesScreen

fun NavGraphBuilder.licensesRoute(navController: NavHostController) {
    composable(route = Lansavio.Route.LICENSES) {
        ClearOfCameraBand {
            // Only pop when there is a screen to go back to.
            val onBack: () -> Unit = remember(navController) {
                {
                    if (navController.previousBackStackEntry != null) {
                        navController.popBackStack()
                    }
                }
            }
            // Because the back lambda is keyed on navController, LicensesScreen gets one stable
            // instance across recompositions while the controller stays the same.
            LicensesScreen(onNavigateBack = onBack)
        }
    }
}
