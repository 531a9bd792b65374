/*
 * Drives navigation from first-run screen emissions as a flow collector, acting only when the
 * current destination matches the route being left.
 */
package com.lansavio.ui

import androidx.navigation.NavHostController
import com.lansavio.domain.firstrun.FirstRunScreen
import kotlinx.coroutines.flow.FlowCollector

// Turns each emitted FirstRunScreen into a navigation between the
// first-run route and the sessions route, replacing the current entry.
internal class FirstRunScreenCollector(
    private val navController: NavHostController,
) : FlowCollector<FirstRunScreen> {
    override suspend fun emit(screen: FirstRunScreen) {
        val currentRoute = navController.currentDestination?.route
        // Any other pairing is ignored, so a repeated emission after the route has changed does
        // nothing; for example, HOME while already on sessions.
        when {
            screen == FirstRunScreen.HOME &&
                currentRoute == "firstrun" ->
                navController.navigate("sessions") {
                    popUpTo("firstrun") { inclusive = true }
                }
            screen == FirstRunScreen.GET_READY &&
                currentRoute == "sessions?todoId={todoId}" ->
                navController.navigate("firstrun") {
                    popUpTo("sessions?todoId={todoId}") {
                        inclusive = true
                    }
                }
        }
    }
}
