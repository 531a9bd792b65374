/*
 * Renders a column that stacks each caption string as its own body-style line in the ash colour,
 * then shows a full-width pill button; the button's click is checked against acceptsTap at the
 * moment of the tap.
 */
package com.lansavio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton

/**
 * Footer with optional caption lines above a full-width primary button.
 *
 * A tap on the button only reaches [onPrimary] when [acceptsTap] returns true.
 */
@Composable
fun DockedFooter(
    primary: String,
    onPrimary: () -> Unit,
    modifier: Modifier = Modifier,
    caption: List<String> = emptyList(),
    enabled: Boolean = true,
    acceptsTap: () -> Boolean = { true },
    primaryModifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        caption.forEach { line ->
            Text(
                text = line,
                color = Grille.colors.ash,
                style = Grille.type.body,
            )
        }
        // The spacer is skipped when there are no captions, so the button sits at the top of the
        // column without a leading gap.
        if (caption.isNotEmpty()) {
            Spacer(Modifier.height(GrilleSpace.S))
        }

        // Remembered per acceptsTap and onPrimary, so PillButton keeps the same click lambda
        // across recompositions until either changes; when acceptsTap returns false, the tap does
        // nothing.
        val onClick = remember(acceptsTap, onPrimary) {
            { if (acceptsTap()) onPrimary() }
        }

        PillButton(
            label = primary,
            onClick = onClick,
            modifier = primaryModifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}
