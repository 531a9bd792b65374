package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.ui.R
import com.lansavio.ui.components.RecordAsChip
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleState
import com.lansavio.ui.design.RecordGrille
import com.lansavio.ui.design.modeLabel

// The record dock: the record control and its mode chip, laid out in a row or a column.
@Composable
private fun RecordDock(
    target: RecordTarget,
    language: RecordingLanguage,
    recording: Boolean,
    onRecord: () -> Unit,
    onChange: () -> Unit,
    grilleSize: Dp,
    modifier: Modifier = Modifier,
    horizontal: Boolean = false
) {
    // Built once as lambdas so both layouts share the same content. The description follows the
    // recording state, so assistive tech announces what a tap will do.
    val record: @Composable () -> Unit = {
        RecordGrille(
            state = if (recording) GrilleState.Recording else GrilleState.Idle,
            contentDescription = stringResource(
                if (recording) R.string.g_home_recording else R.string.g_record
            ),
            onClick = onRecord,
            size = grilleSize
        )
    }
    // Takes a Modifier so the Row can pass its scope-only weight, while the Column passes a plain
    // Modifier.
    val chip: @Composable (Modifier) -> Unit = { m ->
        val mode = when (target) {
            is RecordTarget.Category -> target.category.name
            RecordTarget.Translate -> stringResource(R.string.g_mode_translate)
            // A voice note is labelled as the simple-listening mode.
            RecordTarget.VoiceNote -> modeLabel(RecordingMode.SIMPLE_LISTENING)
        }
        Column(
            modifier = m,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (horizontal) Alignment.Start else Alignment.CenterHorizontally
        ) {
            RecordAsChip(mode = mode, onClick = onChange)
            // The Malayalam note is shown for every target except Translate.
            if (language == RecordingLanguage.MALAYALAM && target != RecordTarget.Translate) {
                Spacer(Modifier.height(GrilleSpace.xs))
                Text(
                    stringResource(R.string.g_record_as_in_ml),
                    color = Grille.colors.ash,
                    style = Grille.type.caption,
                    textAlign = if (horizontal) TextAlign.Start else TextAlign.Center,
                    modifier = Modifier.padding(horizontal = GrilleSpace.m)
                )
            }
        }
    }

    if (horizontal) {
        Row(
            modifier = modifier.padding(horizontal = GrilleSpace.m),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GrilleSpace.m)
        ) {
            record()
            // weight is only available inside the Row's scope, so it is built here. With fill =
            // false the chip takes at most the width left after the record control, so a long mode
            // name wraps instead of pushing the control off screen.
            chip(Modifier.weight(1f, fill = false))
        }
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            record()
            Spacer(Modifier.height(12.dp))
            chip(Modifier)
        }
    }
}
