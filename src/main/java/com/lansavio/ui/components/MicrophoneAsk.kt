/*
 * Turns a MicrophoneState into caption and action copy, and connects the RECORD_AUDIO permission
 * flow to Compose. rememberMicrophoneRequest registers a permission launcher and a resume-time
 * recheck, then returns a MicrophoneRequest holding both launch actions. MicrophoneAsk picks one
 * of those actions for its primary button: after a permanent refusal it opens the app's settings
 * page, otherwise it raises the system dialog. The dialog's answer comes back through onAnswered,
 * and each return to the foreground reports the current grant through onRechecked.
 */
package com.lansavio.ui.components

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import com.lansavio.presentation.firstrun.MicrophoneState
import com.lansavio.ui.R
import com.lansavio.ui.screens.CopyRes

/** Caption and primary action for each [MicrophoneState]. */
fun microphoneAskCopy(state: MicrophoneState): MicrophoneAskCopy =
    when (state) {
        // Here the system dialog can no longer be shown, so the action points to the settings
        // page.
        MicrophoneState.REFUSED_FOR_GOOD ->
            MicrophoneAskCopy(
                caption = listOf(CopyRes(R.string.g_fr_mic_refused), CopyRes(R.string.g_fr_mic_settings)),
                primary = CopyRes(R.string.g_rec_action_settings),
            )
        MicrophoneState.REFUSED_ONCE ->
            MicrophoneAskCopy(
                caption = listOf(CopyRes(R.string.g_fr_mic_refused), CopyRes(R.string.g_fr_mic_how)),
                primary = CopyRes(R.string.g_fr_mic_action),
            )
        // ALLOWED reuses the NOT_ALLOWED copy.
        MicrophoneState.NOT_ALLOWED, MicrophoneState.ALLOWED ->
            MicrophoneAskCopy(
                caption = listOf(CopyRes(R.string.g_fr_mic_why), CopyRes(R.string.g_fr_mic_how)),
                primary = CopyRes(R.string.g_fr_mic_action),
            )
    }

/**
 * Registers a [MicrophoneRequest] against the host activity and rechecks the
 * permission whenever the host resumes, e.g. on return from the app's system settings.
 */
@Composable
fun rememberMicrophoneRequest(
    onAnswered: (granted: Boolean, canAskAgain: Boolean) -> Unit,
    onRechecked: (granted: Boolean) -> Unit,
): MicrophoneRequest {
    val context = LocalContext.current
    // Lets the launcher callback and the resume effect call the latest lambdas without being
    // registered again.
    val answered = rememberUpdatedState(onAnswered)
    val rechecked = rememberUpdatedState(onRechecked)

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Read after the answer has landed; false after a refusal is the OS "don't ask again".
            val canAskAgain =
                context.findActivity()?.let {
                    // For example, a refusal with "don't ask again" gives granted false and
                    // rationale false, so canAskAgain is false. It is also false when no Activity
                    // wraps the context.
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        it,
                        Manifest.permission.RECORD_AUDIO,
                    )
                } ?: false
            answered.value(granted, canAskAgain)
        }

    // Runs on every resume, including the first, so onRechecked also fires once when the screen
    // first resumes.
    LifecycleResumeEffect(context) {
        rechecked.value(microphoneAllowed(context))
        // Nothing to undo on pause or dispose.
        onPauseOrDispose {}
    }

    // Rebuilt only when the launcher or context changes, so callers keep a stable object across
    // recompositions.
    return remember(launcher, context) {
        MicrophoneRequest(
            launchWindow = { launcher.launch(Manifest.permission.RECORD_AUDIO) },
            launchSettings = { openAppSettings(context) },
        )
    }
}

/**
 * Invitation au micro, posée dans un [DockedFooter] : le texte et l'action principale
 * dépendent de [MicrophoneState] ; après un refus définitif, l'action ouvre les réglages
 * de l'application.
 */
@Composable
fun MicrophoneAsk(
    state: MicrophoneState,
    request: MicrophoneRequest,
    modifier: Modifier = Modifier,
    acceptsTap: () -> Boolean = { true },
    primaryModifier: Modifier = Modifier,
) {
    val copy = microphoneAskCopy(state)
    val primary = stringResource(copy.primary.id)

    val onPrimary =
        if (state == MicrophoneState.REFUSED_FOR_GOOD) {
            // The bound reference is remembered per request, so DockedFooter gets the same lambda
            // on each recomposition.
            remember(request) { request::openSettings }
        } else {
            remember(request) { request::ask }
        }

    DockedFooter(
        primary = primary,
        onPrimary = onPrimary,
        modifier = modifier,
        caption = copy.caption.map { stringResource(it.id) },
        acceptsTap = acceptsTap,
        primaryModifier = primaryModifier,
    )
}

/**
 * Returns true only for PERMISSION_GRANTED; any other result counts as not allowed.
 */
fun microphoneAllowed(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

fun openAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK allows starting the settings screen from a context that is not an
    // Activity.
    val intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No settings screen to open; nothing to do.
    }
}

/**
 * Walks the chain of ContextWrapper base contexts until it reaches an Activity, and returns null
 * if the chain ends without one.
 */
private tailrec fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
