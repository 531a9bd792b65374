package com.lansavio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lansavio.ui.R
import com.lansavio.ui.design.Grille

private val DOT_SIZE = 6.dp

private val DOT_GAP = 6.dp

/**
 * Onboarding step indicator: a row of [totalPages] page-dots, [currentPage]
 * ink-filled, the rest mesh-colored.
 *
 * The row is exposed to accessibility with a localized contentDescription
 * naming the current step and the total.
 *
 * @param totalPages The number of onboarding pages.
 * @param currentPage Zero-based index of the page in view.
 */
@Composable
fun OnboardingPageIndicator(
    totalPages: Int,
    currentPage: Int,
    modifier: Modifier = Modifier,
) {
    // currentPage is zero-based while the announced step is one-based, so page 0 of 4 reads as
    // step 1 of 4.
    val description =
        stringResource(R.string.g_onb_step, currentPage + 1, totalPages)
    // The dots carry no semantics of their own, so this description is the only thing announced
    // for the indicator.
    Row(
        modifier = modifier.semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(DOT_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Zero or negative totalPages draws no dots; a currentPage outside 0 until totalPages
        // leaves every dot mesh-colored.
        repeat(totalPages) { index ->
            val color = if (index == currentPage) {
                Grille.colors.ink
            } else {
                Grille.colors.mesh
            }
            Box(
                modifier = Modifier
                    .size(DOT_SIZE)
                    .background(color, CircleShape),
            )
        }
    }
}
