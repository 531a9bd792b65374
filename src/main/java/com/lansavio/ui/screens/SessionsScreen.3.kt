package com.lansavio.ui.screens

import android.app.KeyguardManager
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.lansavio.ui.design.NoticeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** Suspends until no notice is showing. */
suspend fun awaitNoNotice(notices: NoticeState) {
    // Returns at once if no notice is showing.
    snapshotFlow { notices.current }.first { it == null }
}

/** Polls every [pollMs] until the device is no longer locked, then returns [take]'s value. */
suspend fun takeOnceUnlocked(isLocked: () -> Boolean, take: () -> Int, pollMs: Long = 200L): Int {
    while (isLocked()) {
        delay(pollMs)
    }
    return take()
}

/**
 * Reports the lifecycle start/stop of the screen, and once the ideas row is fully on screen
 * while the screen is resumed and there are new ideas, waits until it has been seen unlocked
 * long enough and reports the moment it was first seen.
 */
@Composable
private fun IdeasRowSightings(
    listState: LazyListState,
    newIdeas: Int?,
    onStarted: () -> Unit,
    onStopped: () -> Unit,
    onSeen: (Long) -> Unit,
) {
    val context = LocalContext.current
    // Lets the long-lived effects call the newest callbacks without being restarted.
    val started by rememberUpdatedState(onStarted)
    val stopped by rememberUpdatedState(onStopped)
    val seen by rememberUpdatedState(onSeen)
    LifecycleStartEffect(Unit) {
        started()
        onStopOrDispose { stopped() }
    }
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val rowOnScreen by remember(listState) {
        derivedStateOf { showsInFull(listState.layoutInfo, "todo-ideas") }
    }
    val watching = newIdeas != null && rowOnScreen && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Changing either key cancels a wait in progress, so pausing, scrolling the row off or a new
    // count starts the stretch over.
    LaunchedEffect(watching, newIdeas) {
        if (!watching) return@LaunchedEffect
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A missing keyguard service counts as unlocked.
        seen(awaitIdeasRowSeen(System::currentTimeMillis, { keyguard != null && keyguard.isKeyguardLocked }))
    }
}

/**
 * Polls every [pollMs] and returns the time the row has been continuously seen since, once
 * that stretch reaches [seenMs]. Any locked poll restarts the stretch.
 */
suspend fun awaitIdeasRowSeen(
    nowMs: () -> Long,
    isLocked: () -> Boolean,
    seenMs: Long = 1_000L,
    pollMs: Long = 200L,
): Long {
    var since: Long? = null
    while (true) {
        val now = nowMs()
        // A locked poll clears the stretch and an unlocked one keeps its earliest start. With
        // polls every 200 ms, a lock seen at 400 restarts the stretch at 600, so 600 is returned
        // at 1600.
        since = if (isLocked()) null else (since ?: now)
        if (since != null && now - since >= seenMs) {
            return since
        }
        delay(pollMs)
    }
}
