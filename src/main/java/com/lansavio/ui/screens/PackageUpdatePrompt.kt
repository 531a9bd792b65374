/*
 * Shows an update dialog when lookForPackageUpdate returns an offer, letting the user download the
 * package into the cache and hand it to the system installer, or open its link in another app.
 * PackageUpdatePrompt keeps its state in remembered values, and every phase change goes through
 * sync so the lifecycle observer and the download coroutine, which hold the state objects rather
 * than the delegated vars, see the current phase. The expected order is download, then the
 * install-permission check, then install. When permission is missing, the install waits until
 * ON_START after the settings screen; any other return to the app clears the dismissal and checks
 * again. UpdateChoices draws the dialog, and the private helpers build the intents for settings,
 * installer and link.
 */
package com.lansavio.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.cameraBand
import com.lansavio.ui.design.grilleShape
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Offers a newer build when [lookForPackageUpdate] finds one: download and
// install it here, or open its link elsewhere.

@Composable
fun PackageUpdatePrompt() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Runs the download, which has to survive the recompositions its
    // progress drives.
    val scope = rememberCoroutineScope()

    // Null until the check effect finds something; with no offer nothing is composed.
    var offer by remember { mutableStateOf<PackageOffer?>(null) }
    // Once true the dialog stays hidden until a return from outside the app resets it.
    var dismissed by remember { mutableStateOf(false) }
    var phase by remember { mutableStateOf(UpdatePhase.Idle) }
    // Empty means no progress line yet, so the Downloading body falls back to the generic
    // downloading string.
    var progress by remember { mutableStateOf("") }
    // Only a counter: incrementing it restarts the LaunchedEffect keyed on it.
    var checkId by remember { mutableIntStateOf(0) }
    // Set while the install-permission settings screen is open.
    val settingsOpen = remember { mutableStateOf(false) }
    // Set when the app was left for anything else.
    val leftApp = remember { mutableStateOf(false) }
    // Mirrors `phase` for the observer and the download.
    val phaseState = remember { mutableStateOf(UpdatePhase.Idle) }
    // Keeps the downloaded file reachable from the ON_START handler, which installs it after the
    // permission screen; cleared when a download fails.
    val fileState = remember { mutableStateOf<File?>(null) }

    // The download job, held so cancelling can stop it.
    var installJob by remember { mutableStateOf<Job?>(null) }

    // Writes both copies together so the dialog text and the observer never disagree about the
    // phase.
    fun sync(next: UpdatePhase) {
        phase = next
        phaseState.value = next
    }

    // Checks again whenever checkId changes, i.e. after returning to the app.
    LaunchedEffect(checkId) {
        // Skip while a download or a permission request is in progress.
        if (phaseState.value != UpdatePhase.Downloading &&
            phaseState.value != UpdatePhase.NeedPermission
        ) {
            // The installed longVersionCode is narrowed with toInt, which keeps only its low 32
            // bits, before being compared by lookForPackageUpdate.
            val code = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .longVersionCode.toInt()
            // Whatever the lookup returns replaces the previous offer.
            offer = lookForPackageUpdate(code)
        }
    }
    // Keyed on the lifecycle so the observer is re-registered if the owner changes, and removed on
    // dispose.
    DisposableEffect(lifecycle) {
        // Tells a return from the install settings apart from a return after
        // leaving the app for anything else.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Opening the settings screen itself stops the activity, so that stop must not
                // count as leaving the app.
                Lifecycle.Event.ON_STOP ->
                    if (!settingsOpen.value) leftApp.value = true
                Lifecycle.Event.ON_START -> if (settingsOpen.value) {
                    settingsOpen.value = false
                    val file = fileState.value
                    when {
                        // Permission granted and a file present: install now. A failure to start
                        // the installer is swallowed by runCatching, and the dialog is dismissed
                        // either way.
                        phaseState.value == UpdatePhase.NeedPermission &&
                                file != null && canInstallPackages(context) -> {
                            runCatching { installDownloadedPackage(context, file) }
                            dismissed = true
                            sync(UpdatePhase.Idle)
                        }
                        // Refused permission
                        phaseState.value == UpdatePhase.NeedPermission -> {
                            sync(UpdatePhase.PermissionMissing)
                        }
                    }
                } else if (leftApp.value) {
                    leftApp.value = false
                    if (phaseState.value != UpdatePhase.Downloading &&
                        phaseState.value != UpdatePhase.NeedPermission
                    ) {
                        // Back from elsewhere: forget the dismissal and check
                        // again, unless a download or permission is pending.
                        dismissed = false
                        sync(UpdatePhase.Idle)
                        // Bumping the counter restarts the check effect above.
                        checkId += 1
                    }
                }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Returning early still leaves the effects above registered, so the observer keeps working
    // while the dialog is hidden.
    val prompt = offer ?: return
    if (dismissed) return

    // For example, Downloading with progress still "" shows g_update_downloading; Idle and
    // NeedPermission both show the normal body.
    val juncture = when (phase) {
        UpdatePhase.Downloading -> progress.ifBlank {
            stringResource(R.string.g_update_downloading)
        }
        UpdatePhase.Failed -> stringResource(R.string.g_update_failed)
        UpdatePhase.PermissionMissing -> stringResource(R.string.g_update_permission)
        else -> stringResource(R.string.g_update_body)
    }

    // Also used as the dialog's dismiss request. After a finished download the file is kept, but
    // the phase becomes Idle, so a later ON_START no longer installs it.
    val stop: () -> Unit = {
        installJob?.cancel()
        installJob = null
        // Delete the file only while it is still downloading.
        fileState.value?.let { if (phaseState.value == UpdatePhase.Downloading) it.delete() }
        dismissed = true
        sync(UpdatePhase.Idle)
    }
    // False only while downloading, which hides the download and link buttons.
    val remainPhase = phase != UpdatePhase.Downloading
    // The isActive check stops a second tap from starting a parallel download while one is
    // running.
    val install: () -> Unit = {
        if (installJob?.isActive != true) installJob = scope.launch {
            // The target is cacheDir/updates/ plus the name packageFileName derives from the
            // offer's URL.
            val file = File(File(context.cacheDir, "updates"), prompt.apkUrl.packageFileName())
            fileState.value = file
            sync(UpdatePhase.Downloading)
            // Clears any text left over from an earlier attempt.
            progress = ""
            try {
                // Each progress callback turns received and size into the text shown in the dialog
                // body.
                prompt.apkUrl.downloadPackage(file) { received, size ->
                    progress = packageProgressLine(received, size)
                }
                if (!canInstallPackages(context)) {
                    // Ask for the install permission first; installing
                    // resumes on return from the settings screen.
                    sync(UpdatePhase.NeedPermission)
                    // Set before the activity starts so the ON_STOP it causes is not taken as
                    // leaving the app.
                    settingsOpen.value = true
                    openInstallSettings(context)
                } else {
                    installDownloadedPackage(context, file)
                    dismissed = true
                    sync(UpdatePhase.Idle)
                }
            } catch (error: CancellationException) {
                // CancellationException is an Exception, so without this rethrow a cancel from
                // stop would be reported as Failed and delete the file.
                throw error
            } catch (error: Exception) {
                // Any other error drops the partial file. Failed keeps the buttons visible, so the
                // user can try again.
                file.delete()
                fileState.value = null
                sync(UpdatePhase.Failed)
            }
        }
    }
    // If no app can open the link, the exception is swallowed and the dialog is still dismissed.
    val here: () -> Unit = {
        runCatching { context.openPackageLink(prompt.apkUrl) }
        dismissed = true
    }

    UpdateChoices(juncture, remainPhase, install, here, stop)
}

/**
 * Passing onCancel as onDismissRequest makes back and outside taps behave like the Cancel button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UpdateChoices(
    body: String,
    showChoices: Boolean, onDirect: () -> Unit, onHere: () -> Unit, onCancel: () -> Unit
) {
    BasicAlertDialog(onDismissRequest = onCancel) {
        val view = LocalView.current
        // The dialog's window is reached through the content view's parent. If that parent is not
        // a DialogWindowProvider, the dim amount is left alone.
        val attached = view.parent
        val dimming = (attached as? DialogWindowProvider)?.window
        val scrim = Grille.colors.scrim.alpha
        // Applied after every successful composition, so a changed scrim alpha reaches the window.
        SideEffect {
            dimming?.setDimAmount(scrim)
        }

        // Keep the panel inside the camera band when there is one.
        val band = cameraBand()
        // With no camera band the panel gets zero insets.
        val contentInset = band?.insets() ?: WindowInsets(0.dp)
        Column(
            modifier = Modifier.windowInsetsPadding(contentInset)
                .background(Grille.colors.graphite, grilleShape)
                .padding(GrilleSpace.l),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Marked as a heading for accessibility services.
            Text(
                text = stringResource(R.string.g_update_title),
                modifier = Modifier.semantics { heading() },
                color = Grille.colors.ink,
                style = Grille.type.heading,
            )
            Spacer(Modifier.height(GrilleSpace.m))
            Text(
                text = body,
                color = Grille.colors.ash,
                style = Grille.type.body,
            )
            Spacer(Modifier.height(GrilleSpace.l))

            // Hidden while downloading; cancel stays available.
            if (showChoices) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                    horizontalAlignment = Alignment.Start
                ) {
                    PillButton(
                        stringResource(R.string.g_update_direct),
                        onDirect, modifier = Modifier.fillMaxWidth()
                    )
                    PillButton(
                        stringResource(R.string.g_update_here),
                        onHere,
                        modifier = Modifier.fillMaxWidth(),
                        kind = PillKind.Outline
                    )
                }
                Spacer(Modifier.height(GrilleSpace.s))
            }
            PillButton(
                stringResource(R.string.g_update_cancel),
                onCancel,
                modifier = Modifier.fillMaxWidth(),
                kind = PillKind.Quiet
            )
        }
    }
}

/**
 * True only when the user has allowed this app to install packages.
 */
private fun canInstallPackages(context: Context): Boolean =
    context.packageManager.canRequestPackageInstalls()

/**
 * Opens this package's "install unknown apps" page. FLAG_ACTIVITY_NEW_TASK is needed because the
 * context need not be an activity.
 */
private fun openInstallSettings(context: Context) {

    context.startActivity(
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "package:${context.packageName}".toUri()
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

private fun installDownloadedPackage(context: Context, file: File) {
    val authority = "${context.packageName}.exports"
    // getUriForFile throws IllegalArgumentException when the file is outside the paths configured
    // for this authority.
    val uri = FileProvider.getUriForFile(context, authority, file)
    val builder = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI; FLAG_ACTIVITY_NEW_TASK allows a
        // non-activity context.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(builder)
}

/**
 * Hands the URL to whatever app handles ACTION_VIEW for it; that call throws if none does.
 */
private fun Context.openPackageLink(url: String) {
    startActivity(
        Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
