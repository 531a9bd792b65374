package com.lansavio.ui.screens

import android.app.KeyguardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.currentStateAsState
import com.lansavio.presentation.firstrun.StripState
import com.lansavio.ui.R
import com.lansavio.ui.design.CircleIconButton
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Wordmark

/**
 * Reports a strip sighting only for a nudge or first-notes strip, while the screen is
 * resumed, and once `awaitIdeasRowSeen` has seen it with the device unlocked.
 */
@Composable
private fun StripSightings(strip: StripState?, onSeen: (StripState, Long) -> Unit) {
    val context = LocalContext.current
    // The running effect calls the latest onSeen without restarting when the caller passes a new
    // lambda.
    val currentOnSeen by rememberUpdatedState(onSeen)
    val lifecycleState by androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Any other strip kind, or none, becomes null, so no sighting is reported.
    val watched = strip?.takeIf { it is StripState.Nudge || it is StripState.FirstNotes }
    val resumed = lifecycleState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

    // Keyed on both values, so leaving RESUMED or a strip change cancels a wait in progress and a
    // fresh wait starts only on return.
    LaunchedEffect(watched, resumed) {
        if (watched == null || !resumed) return@LaunchedEffect
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        val seenAt = awaitIdeasRowSeen(
            nowMs = System::currentTimeMillis,
            isLocked = { keyguard?.isKeyguardLocked == true },
        )
        // Reports the strip captured when this wait began.
        currentOnSeen(watched, seenAt)
    }
}

@Composable
private fun HomeHeader(
    showSearch: Boolean,
    showMindMap: Boolean,
    onSearch: () -> Unit,
    onMindMap: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = GrilleSpace.margin, top = GrilleSpace.s, end = GrilleSpace.s, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight pushes the buttons to the end; Settings is always shown.
        Wordmark(modifier = Modifier.weight(1f))
        if (showSearch) CircleIconButton(GrilleIcons.search, stringResource(R.string.g_search), onSearch)
        if (showMindMap) CircleIconButton(GrilleIcons.mindMap, stringResource(R.string.g_map_title), onMindMap)
        CircleIconButton(GrilleIcons.settings, stringResource(R.string.g_settings), onSettings)
    }
}
