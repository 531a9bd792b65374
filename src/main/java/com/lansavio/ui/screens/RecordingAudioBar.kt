/*
 * Renders an audio bar for a session recording from a StateFlow of RecordingPlayer.State, showing
 * a play/pause button, elapsed and total time, a seekable position line and an optional
 * size/compression caption. RecordingAudioBar collects the state, picks the span to show and hands
 * position and span to SeekLine. SeekLine draws the line and turns taps, drags and accessibility
 * progress requests into millisecond targets for onSeek. audioFacts builds the caption text. The
 * bar changes no playback itself; it only reports the user's intent through onToggle and onSeek.
 */
package com.lansavio.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.presentation.sessiondetails.RecordingPlayer
import com.lansavio.ui.R
import com.lansavio.ui.design.CircleIconButton
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.formatDuration
import kotlinx.coroutines.flow.StateFlow

/**
 * The session-recording audio bar: play/pause, a hairline position line with
 * time readouts on either side, and the size/compression facts beneath it.
 */
@Composable
internal fun RecordingAudioBar(
    playback: StateFlow<RecordingPlayer.State>,
    durationMs: Long,
    sizeBytes: Long?,
    compressed: Boolean,
    onToggle: () -> Unit,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Collection is tied to the lifecycle, so the readouts stop updating while the host is below
    // the started state.
    val state by playback.collectAsStateWithLifecycle()
    // The live state's length wins once it carries one; durationMs covers the
    // frames before the player reports it.
    val span = if (state.sessionId != null && state.durationMs > 0) state.durationMs else durationMs
    // Tabular figures so consecutive readings align.
    val readout = Grille.type.caption.copy(fontFeatureSettings = "tnum")
    // Null when neither size nor compression is known, in which case the caption row below is
    // skipped.
    val facts = audioFacts(sizeBytes, compressed)
    Column(modifier = modifier.fillMaxWidth().background(Grille.colors.void)) {
        Hairline()
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = GrilleSpace.s, end = GrilleSpace.margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and its spoken label both follow state.playing; enabled = false disables
            // only this button and the seek line, not the readouts.
            CircleIconButton(
                icon = if (state.playing) GrilleIcons.pause else GrilleIcons.play,
                contentDescription = stringResource(
                    if (state.playing) R.string.g_audio_pause else R.string.g_audio_play,
                ),
                onClick = onToggle,
                enabled = enabled,
            )
            // Semantics are cleared here because SeekLine's state description already speaks both
            // times.
            Text(
                text = formatDuration(state.positionMs),
                style = readout, // tabular: the aligned instrument reading.
                color = Grille.colors.ash,
                modifier = Modifier.clearAndSetSemantics {},
            )
            // The span, not the raw durationMs, is passed so the line's fraction and the
            // right-hand readout always use the same length.
            SeekLine(
                positionMs = state.positionMs,
                durationMs = span,
                onSeek = onSeek,
                enabled = enabled,
                modifier = Modifier.weight(1f).padding(horizontal = GrilleSpace.s),
            )
            Text(
                text = formatDuration(span),
                style = readout,
                color = Grille.colors.ash,
                modifier = Modifier.clearAndSetSemantics {},
            )
        }
        facts?.let {
            // Indented by GrilleSpace.touch beyond the row's own start padding.
            Text(
                text = it,
                style = Grille.type.caption,
                color = Grille.colors.ash,
                modifier = Modifier.padding(
                    start = GrilleSpace.s + GrilleSpace.touch,
                    end = GrilleSpace.margin,
                    bottom = GrilleSpace.s,
                ),
            )
        }
    }
}

/** Size and compression fact line; either fact is omitted if not available. */
@Composable
private fun audioFacts(sizeBytes: Long?, compressed: Boolean): String? {
    val context = LocalContext.current
    // Formatted with the context's locale in short units.
    val size = sizeBytes?.let { Formatter.formatShortFileSize(context, it) }
    val codec = if (compressed) stringResource(R.string.g_audio_compressed) else null
    // Both facts are joined through the g_home_meta format with size first; if only one exists it
    // is shown alone.
    return when {
        size != null && codec != null -> stringResource(R.string.g_home_meta, size, codec)
        size != null -> size
        codec != null -> codec
        else -> null
    }
}

/**
 * The recording's position as a thin line (track + drawn extent) that is also
 * a seek control — tap anywhere or drag to set the time. Accessibility sees a
 * progress bar over the time.
 */
@Composable
private fun SeekLine(
    positionMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // E.g. position 30_000 over duration 120_000 gives 0.25; a position past the end clamps to 1,
    // and a zero or negative duration yields 0 instead of dividing by zero.
    val fraction = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val label = stringResource(R.string.g_audio_seek)
    val positionState = stringResource(
        R.string.g_audio_position_cd,
        formatDuration(positionMs),
        formatDuration(durationMs),
    )
    val played = Grille.colors.ink
    val track = Grille.colors.unlit
    // The pointer handlers are keyed on Unit and never restart, so they read
    // the latest seek callback and duration through updated state.
    val liveSeek by rememberUpdatedState(onSeek)
    val liveDuration by rememberUpdatedState(durationMs)
    // Maps an x offset across the width to a time: x 150 on a 600 px line with a 120_000 ms
    // duration seeks to 30_000 ms; zero width or an unknown duration drops the event.
    fun seekTo(x: Float, width: Int) {
        if (width <= 0 || liveDuration <= 0) return
        liveSeek(((x / width).coerceIn(0f, 1f) * liveDuration).toLong())
    }
    Box(
        modifier = modifier
            // Height is the minimum touch target.
            .height(GrilleSpace.touch)
            .then(
                if (enabled) {
                    Modifier
                        .pointerInput(Unit) {
                            // size is the measured size of this pointer input area in pixels.
                            detectTapGestures { offset -> seekTo(offset.x, size.width) }
                        }
                        .pointerInput(Unit) {
                            // Every drag movement seeks to the absolute finger position, so onSeek
                            // can fire many times in one drag; the drag delta is ignored.
                            detectHorizontalDragGestures { change, _ -> seekTo(change.position.x, size.width) }
                        }
                } else {
                    Modifier
                },
            )
            .semantics {
                // These values come from the current composition and are rebuilt whenever position
                // or duration changes.
                contentDescription = label
                // The time is spoken as the state description alongside the
                // progress fraction.
                stateDescription = positionState
                progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
                if (enabled) {
                    // Accessibility services can set the fraction directly; it is clamped and
                    // scaled like a tap and reported as handled, and the action is only offered
                    // while enabled.
                    setProgress { target ->
                        liveSeek((target.coerceIn(0f, 1f) * liveDuration).toLong())
                        true
                    }
                }
            }
            .drawBehind {
                // Truncated to a whole pixel so the one-pixel line sits on a single pixel row.
                val y = (size.height / 2).toInt().toFloat()
                drawRect(
                    color = track,
                    topLeft = Offset(0f, y),
                    size = Size(size.width, 1f),
                )
                // The played extent is drawn over the track from the left edge, covering fraction
                // of the width.
                drawRect(
                    color = played,
                    topLeft = Offset(0f, y),
                    size = Size(size.width * fraction, 1f),
                )
            },
    )
}
