package com.lansavio.ui.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lansavio.ui.R
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/**
 * The "Save place" switch. It owns the system location-permission launcher and shows, below the
 * switch, a note for the current permission state:
 *  - `NONE`: the plain description.
 *  - `REFUSED`: system permission denied — a note plus a button to the app's page in OS Settings.
 *  - `APPROXIMATE`: only approximate location was granted — a note plus the same button.
 *  - `LOCATION_OFF`: the system Location toggle is off — a note plus a button to Android's
 *    location settings (re-checked live on MODE_CHANGED, see below).
 *
 * After a permission request the location status is re-read via [locationAccess]; the
 * launcher's result map is not used directly.
 */
@Composable
fun SavePlaceRow(savePlace: Boolean, onSavePlaceChange: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    // Read once at first composition; the resume effect and permission callback keep it current
    // afterwards.
    var access by remember { mutableStateOf(locationAccess(ctx)) }
    var locationOn by remember { mutableStateOf(isLocationOn(ctx)) }
    // Whether the user refused the last request. `access` alone can't tell this apart: it is
    // also NONE before the app has ever asked. `rememberSaveable` so the flag survives
    // recreation of this composable.
    var refused by rememberSaveable { mutableStateOf(false) }

    // Re-read on resume: returning from the OS's app-info/location page changes `access` and
    // `locationOn` outside the app. Once access is granted, the "refused" note clears.
    LifecycleResumeEffect(ctx) {
        access = locationAccess(ctx)
        locationOn = isLocationOn(ctx)
        // A NONE read on resume leaves `refused` as it was, so the refused note stays until some
        // access is actually granted.
        if (access != LocationAccess.NONE) refused = false
        // LifecycleResumeEffect requires this block; nothing registered on resume needs undoing.
        onPauseOrDispose {}
    }
    // Location can be toggled without leaving the app (Quick Settings, notification shade), so
    // `locationOn` also follows LocationManager.MODE_CHANGED_ACTION.
    DisposableEffect(ctx) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The intent's extras are ignored; the manager is queried again so the value
                // matches what `isLocationOn` reports elsewhere.
                locationOn = isLocationOn(ctx)
            }
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the receiver, while
        // the system's own broadcast still arrives.
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(LocationManager.MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregisters on the same `ctx` it was registered with; a new `ctx` re-runs the effect and
        // registers a fresh receiver.
        onDispose { ctx.unregisterReceiver(receiver) }
    }

    // The result map is ignored: `access` is re-read, so a coarse-only grant shows as approximate.
    val requestLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        access = locationAccess(ctx)
        // Still no access after asking: the user refused.
        refused = access == LocationAccess.NONE
        // A grant turns the switch on.
        if (!refused) onSavePlaceChange(true)
    }

    // Derived on every recomposition from the four inputs, so the note and switch follow any
    // change to `access`, `locationOn` or `refused` without extra bookkeeping.
    val state = SavePlaceRowState.of(savePlace, access, locationOn, refused)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsSwitchRow(
            title = stringResource(R.string.g_place_save),
            supporting = stringResource(
                when (state.note) {
                    SavePlaceNote.NONE -> R.string.g_place_save_desc
                    SavePlaceNote.REFUSED -> R.string.g_place_denied
                    SavePlaceNote.APPROXIMATE -> R.string.g_place_approximate
                    SavePlaceNote.LOCATION_OFF -> R.string.g_place_location_off
                }
            ),
            checked = state.checked,
            onCheckedChange = { checked ->
                when {
                    // Turning the switch off never touches the permission; it stays granted.
                    !checked -> onSavePlaceChange(false)
                    // Already granted (precise or approximate): no system round-trip.
                    access != LocationAccess.NONE -> onSavePlaceChange(true)
                    else -> requestLocation.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        )

        // REFUSED and APPROXIMATE lead to the app's page in OS Settings, where its permissions
        // can be changed; LOCATION_OFF leads to the location settings page.
        val settingsIntent = when (state.note) {
            SavePlaceNote.NONE -> null
            SavePlaceNote.REFUSED, SavePlaceNote.APPROXIMATE ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            SavePlaceNote.LOCATION_OFF -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        }
        if (settingsIntent != null) {
            PillButton(
                text = stringResource(R.string.g_place_open_android_settings),
                onClick = { openSettingsPage(ctx, settingsIntent) },
                kind = PillKind.Outline,
                modifier = Modifier.padding(start = GrilleSpace.margin, bottom = GrilleSpace.m)
            )
        }
    }
}

/**
 * Fine is checked first, so a fine grant reads as PRECISE even when coarse is also granted; only a
 * coarse-only grant yields APPROXIMATE.
 */
private fun locationAccess(ctx: Context): LocationAccess = when {
    ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ->
        LocationAccess.PRECISE
    ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ->
        LocationAccess.APPROXIMATE
    else -> LocationAccess.NONE
}

private fun isLocationOn(ctx: Context): Boolean {
    // A null service is treated as location off, which shows the LOCATION_OFF path.
    val locationManager = ctx.getSystemService(LocationManager::class.java)
    return locationManager != null && locationManager.isLocationEnabled
}

private fun openSettingsPage(ctx: Context, intent: Intent) {
    try {
        // If no activity handles the intent, the tap does nothing.
        ctx.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Best-effort: swallowing beats crashing a tap.
    }
}
