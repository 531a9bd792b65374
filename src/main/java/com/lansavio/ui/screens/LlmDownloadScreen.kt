/*
 * Turns a DownloadState into one onboarding step for the model download. Footer buttons are chosen
 * per state first, then the body shows one of five views: live progress, held progress with a
 * reason line, a ready heading, a failure view, or the intro with size note and caption.
 * llmHeldLine and downloadProgressOf let Verifying and Paused reuse the Downloading progress view,
 * showing their last progress under a note. The whole layout is keyed on the state's onboarding
 * stage, so remembered content is dropped when that stage changes.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lansavio.domain.model.DownloadProgress
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.PauseReason
import com.lansavio.ui.R
import com.lansavio.ui.design.ActionRow
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTopBar
import com.lansavio.ui.design.PillAction

/**
 * The line shown while the model download is held rather than failed: while it is being
 * verified, or paused for one of the [PauseReason]s. Any other state has nothing to hold
 * and gives null.
 */
fun llmHeldLine(state: DownloadState): Int? = when (state) {
    is DownloadState.Verifying -> R.string.g_dl_checking
    is DownloadState.Paused -> when (state.reason) {
        // This when is the function's result, so it must cover every PauseReason; a new reason
        // will not compile until it gets a line here.
        PauseReason.USER -> R.string.g_fr_paused
        PauseReason.WIFI_ONLY -> R.string.g_dl_waiting_wifi
        PauseReason.NO_NETWORK -> R.string.g_dl_no_connection
        PauseReason.NOT_ENOUGH_STORAGE -> R.string.g_dl_space
        PauseReason.BLOCKED -> R.string.g_fr_err_blocked_title
        PauseReason.SERVER -> R.string.g_dl_server
        PauseReason.RECORDING -> R.string.g_dl_paused_recording
    }
    // These states are listed instead of using else, so a new DownloadState subtype also fails to
    // compile until it is placed as held or not.
    DownloadState.Idle,
    is DownloadState.Downloading,
    DownloadState.Completed,
    is DownloadState.Error -> null
}

/** The caption under the download note: the settings wording when standalone, the onboarding wording otherwise. */
fun llmLaterLine(isStandalone: Boolean): Int =
    if (isStandalone) R.string.g_settings_llm_works_without else R.string.g_onb_llm_later

/** The progress last reported by a held download, if the state carries one. */
private fun downloadProgressOf(state: DownloadState): DownloadProgress? = when (state) {
    is DownloadState.Verifying -> state.progress
    is DownloadState.Paused -> state.progress
    else -> null
}

@Composable
fun LlmDownloadScreen(
    downloadState: DownloadState,
    variant: LlmModelVariant,
    onStartDownload: () -> Unit,
    onSkip: () -> Unit,
    onRetry: () -> Unit,
    onContinue: () -> Unit = {},
    isStandalone: Boolean = true,
) {
    // Built once and offered as the secondary action for both Idle and Error, so the user can
    // leave before downloading or after a failure.
    val skip = PillAction(stringResource(R.string.g_onb_not_now), onClick = onSkip)

    // Each branch of the when below assigns both vals exactly once. Completed drops skip, and all
    // three in-progress states show no buttons at all.
    val primary: PillAction?
    val secondary: PillAction?
    when (downloadState) {
        DownloadState.Idle -> {
            primary = PillAction(stringResource(R.string.g_onb_download), onClick = onStartDownload)
            secondary = skip
        }
        is DownloadState.Error -> {
            primary = PillAction(stringResource(R.string.g_onb_retry), onClick = onRetry)
            secondary = skip
        }
        DownloadState.Completed -> {
            primary = PillAction(stringResource(R.string.g_onb_continue), onClick = onContinue)
            secondary = null
        }
        is DownloadState.Downloading,
        is DownloadState.Verifying,
        is DownloadState.Paused -> {
            primary = null
            secondary = null
        }
    }

    // With no action in either slot, null is passed as the footer rather than an empty ActionRow.
    val actions: @Composable (() -> Unit)? = if (primary != null || secondary != null) {
        { ActionRow(primary = primary, secondary = secondary) }
    } else null

    // Keyed on the onboarding stage, so the step's content restarts when the stage changes rather
    // than carrying state across stages.
    key(downloadState.onboardingStage()) {
        OnboardingStepLayout(
            footer = actions,
            header = { _ -> GrilleTopBar(null, onBack = onSkip, backLabel = stringResource(R.string.g_back)) },
        ) {
            // This is non-null only for Verifying and Paused. For example, Paused(WIFI_ONLY) shows
            // its last progress with the g_dl_waiting_wifi note, and a held state without progress
            // shows zeros.
            val held = llmHeldLine(downloadState)
            when {
                // Branch order matters: Downloading is handled first, and only then can a non-null
                // held line apply.
                downloadState is DownloadState.Downloading ->
                    OnboardingDownloadProgress(
                        title = stringResource(R.string.g_onb_llm_downloading),
                        state = downloadState,
                        showResumeNote = true,
                    )

                // Held, not failed: the last known progress stays, with the line saying why
                // nothing is moving.
                held != null ->
                    OnboardingDownloadProgress(
                        title = stringResource(R.string.g_onb_llm_downloading),
                        state = DownloadState.Downloading(
                            downloadProgressOf(downloadState) ?: DownloadProgress(0, 0, 0),
                        ),
                        note = stringResource(held),
                    )

                // Completed is an object, so an equality check is enough here.
                downloadState == DownloadState.Completed ->
                    OnboardingHeading(
                        title = stringResource(R.string.g_onb_llm_ready_title),
                        body = stringResource(R.string.g_onb_llm_ready_body),
                    )

                // The failure view gets the error's reason together with the variant's size for
                // display.
                downloadState is DownloadState.Error ->
                    OnboardingDownloadFailed(reason = downloadState.reason, size = modelSize(variant))

                else -> {
                    // After the earlier branches, only Idle reaches this introduction.
                    OnboardingHeading(
                        title = stringResource(R.string.g_onb_llm_title),
                        body = stringResource(R.string.g_onb_llm_body),
                    )
                    Spacer(Modifier.height(GrilleSpace.m))
                    OnboardingDownloadNote(size = modelSize(variant))
                    Spacer(Modifier.height(GrilleSpace.m))
                    // The caption wording depends on whether the screen is standalone, via
                    // llmLaterLine.
                    Text(
                        stringResource(llmLaterLine(isStandalone)),
                        color = Grille.colors.ash,
                        style = Grille.type.caption,
                    )
                }
            }
        }
    }
}
