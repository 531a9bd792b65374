/*
 * Lays out a screen's top bar as one row at least 64 dp tall: a back button or a fixed spacer at
 * the start, the title as a one-line heading filling the middle, then the caller's actions at the
 * end. The three back-description parameters default one to the next, so only
 * backContentDescription reaches the button. Passing just backLabel flows through to it, while an
 * explicit backContentDescription overrides both earlier names.
 */
package com.lansavio.ui.design

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lansavio.ui.R

/**
 * A screen's top bar: a back button when [onBack] is given, the [title] (none when null) and the
 * trailing [actions]. The back button's description comes as [backLabel], [backDescription] or
 * [backContentDescription] (callers use all three names).
 */
@Composable
fun GrilleTopBar(
    title: String?,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    backLabel: String = stringResource(R.string.g_back),
    backDescription: String = backLabel,
    backContentDescription: String = backDescription,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // heightIn sets only a minimum, so a larger font or taller actions make the bar grow instead
    // of clipping.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = GrilleSpace.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            // Shown only when onBack is non-null, so a bar without a back action offers no dead
            // button.
            CircleIconButton(GrilleIcons.back, backContentDescription, onBack)
        } else {
            // Keeps the title inset from the edge by about the same amount the button would have
            // taken.
            Spacer(Modifier.width(GrilleSpace.m))
        }
        // weight(1f) lets the title take all width left over, which pushes the actions to the end.
        // A null title still renders as empty text, so the layout does not shift.
        Text(
            title.orEmpty(),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = GrilleSpace.s)
                .semantics { heading() },
            color = Grille.colors.ink,
            style = Grille.type.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Called in RowScope, so actions can use weight or align within this row.
        actions()
    }
}
