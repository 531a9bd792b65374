package com.lansavio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

/**
 * What the home screen asks on every start: takes the "nothing said" notice posted to this entry
 * once, waiting while the device is locked.
 */
@Composable
internal fun SessionsEntryAction(
    entry: NavBackStackEntry,
    activity: MainActivity?,
): suspend () -> Boolean = remember(entry, activity) {
    { entry.savedStateHandle.takeNothingSaidOnce { activity?.isLocked() == true } }
}
