/*
 * Renders a full-width status strip from a StripCopy: an optional headline row, an optional dot
 * progress bar, text lines in list order, then a wrapping row of pill buttons. Each section is
 * emitted only when its data is present, and the column puts S spacing between whichever sections
 * appear. Pill clicks check acceptsTap at click time before the pill's StripTap reaches onTap.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTagsAsResourceId
import com.lansavio.ui.R
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/**
 * A status strip with progress and tappable actions. Title + right-aligned
 * percent, a [DotProgress] bar, informational lines, then the action pills in a wrapping row.
 * Pill taps go through [acceptsTap] before surfacing the abstract [StripTap].
 */
@Composable
fun StatusStrip(
    copy: StripCopy,
    acceptsTap: () -> Boolean,
    onTap: (StripTap) -> Unit,
    modifier: Modifier = Modifier,
) {
    // testTagsAsResourceId exposes the "fr_strip" tag, and tags in this subtree, as resource IDs
    // to UI automation; padding follows testTag, so the tagged bounds include the padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { testTagsAsResourceId = true }
            .testTag("fr_strip")
            .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.M),
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.S),
    ) {
        // Title (ink) + right-aligned percent (ink) — the strip's headline.
        if (copy.title != null || copy.percent != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f takes the leftover width, pushing the percent to the right edge; a
                // null title becomes empty text so the percent still sits right.
                Text(
                    text = copy.title?.text() ?: "",
                    color = Grille.colors.ink,
                    style = Grille.type.body,
                    modifier = Modifier.weight(1f).semantics { heading() },
                )
                if (copy.percent != null) {
                    Text(
                        text = stringResource(R.string.g_onb_percent, copy.percent),
                        color = Grille.colors.ink,
                        style = Grille.type.body,
                    )
                }
            }
        }
        // The bar depends only on fraction, but its spoken text uses percent: integer division
        // drops the ones digit, so 47 becomes 4, then 40, and a null percent speaks 0.
        if (copy.fraction != null) {
            // Voices the percent rounded to tens so the announcement stays stable.
            val spoken = stringResource(
                R.string.g_fr_progress_cd,
                copy.title?.text() ?: "",
                (copy.percent ?: 0) / 10 * 10,
            )
            DotProgress(
                fraction = copy.fraction,
                modifier = Modifier.semantics {
                    progressBarRangeInfo = ProgressBarRangeInfo(copy.fraction, 0f..1f)
                    // Replaces the screen reader's default value announcement with the title and
                    // the tens-level percent.
                    stateDescription = spoken
                },
            )
        }
        copy.lines.forEach { line ->
            Text(
                text = line.text.text(),
                color = if (line.ink) Grille.colors.ink else Grille.colors.ash,
                style = Grille.type.body,
            )
        }
        // Skipping an empty FlowRow avoids a trailing spacedBy gap under the lines.
        if (copy.pills.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(GrilleSpace.S),
                verticalArrangement = Arrangement.spacedBy(GrilleSpace.S),
            ) {
                // acceptsTap is called only when a pill is clicked, so it reflects state at that
                // moment; when it returns false, the tap is dropped without calling onTap.
                copy.pills.forEach { pill ->
                    PillButton(
                        text = pill.label.text(),
                        onClick = { if (acceptsTap()) onTap(pill.tap) },
                        kind = if (pill.quiet) PillKind.Quiet else PillKind.Outline,
                    )
                }
            }
        }
    }
}
