/*
 * Turns each coordinator snapshot, together with the local Malayalam choice and microphone answer,
 * into a FirstRunUiState. That state is then passed through a tap shield against the state shown
 * before it. Each tap handler raises byTap before acting, so the state it causes counts as
 * tap-driven. A microphone recheck does not raise it. The part sizes are read once, and screen
 * mirrors only the coordinator's screen.
 */
package com.lansavio.presentation.firstrun

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.firstrun.FirstRunStore
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.firstrun.FirstRunFiles
import com.lansavio.domain.firstrun.FirstRunFlow
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunScreen
import com.lansavio.domain.firstrun.FirstRunSnapshot
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason
import com.lansavio.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The first-run pages: turns the coordinator's snapshot into what the pages show, and hands the
 * taps on to the coordinator. The Malayalam choice and the microphone answer live here until the
 * download starts.
 */
@HiltViewModel
class FirstRunViewModel @Inject constructor(
    private val coordinator: FirstRunCoordinator,
    private val files: FirstRunFiles,
    private val store: FirstRunStore,
    private val settings: SettingsRepository,
    @ApplicationContext private val context: Context,
) : ViewModel(), FirstRunActions {

    /**
     * These choices stay on the pages. Download hands malayalam to the coordinator.
     */
    private data class Local(val malayalam: Boolean, val microphone: MicrophoneState)

    /**
     * The Malayalam choice starts from the coordinator's. The microphone starts from the current
     * grant, reread against NOT_ALLOWED.
     */
    private val local = MutableStateFlow(
        Local(coordinator.state.value.malayalamWanted, MicrophoneState.reread(MicrophoneState.NOT_ALLOWED, microphoneGranted())),
    )

    /**
     * The sizes are read from the part files once per view model and appear unchanged in every
     * state.
     */
    private val sizes = PartBytesReader(files).let { bytes ->
        SetupSizes(
            speechBytes = bytes(FirstRunPart.SPEECH),
            malayalamBytes = bytes(FirstRunPart.MALAYALAM),
            aiModelBytes = bytes(FirstRunPart.AI_MODEL),
            readerBytes = bytes(FirstRunPart.READER),
        )
    }

    /**
     * This is the last state shield returned; the next one is shielded against it.
     */
    private var shown: FirstRunUiState? = null

    /** The next change comes from a tap on these pages. */
    @Volatile
    private var byTap = false

    val screen: StateFlow<FirstRunScreen> = coordinator.state.map { it.screen }
        .stateIn(viewModelScope, SharingStarted.Eagerly, coordinator.state.value.screen)

    /**
     * The initial value is built through shield as well, so shown is set before any collector
     * arrives.
     */
    val uiState: StateFlow<FirstRunUiState> = combine(coordinator.state, local) { snapshot, mine -> shield(snapshot, mine) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, shield(coordinator.state.value, local.value))

    /** The quick key may start a recording once setup is ready and the microphone allowed. */
    fun quickKeyReady(): Boolean = FirstRunFlow.quickKeyReady(coordinator.state.value.stage, microphoneGranted())

    /** Whether setup is finished, as stored. */
    fun setUp(): Boolean = FirstRunFlow.onboardingComplete(store.read(PartBytesReader(files)).stage)

    /**
     * Mobile data is used only while uiState shows a connected, metered network. waitForWifi
     * always passes false.
     */
    override fun download() = tapped { coordinator.download(local.value.malayalam, useMobileData = uiState.value.onMobileData) }

    override fun waitForWifi() = tapped { coordinator.download(local.value.malayalam, useMobileData = false) }

    override fun useMobileData() = tapped { coordinator.useMobileData(part()) }

    override fun retry() = tapped { coordinator.retry(part()) }

    override fun pause() = tapped { coordinator.pause() }

    override fun resume() = tapped { coordinator.resume() }

    override fun setMalayalam(wanted: Boolean) = tapped { local.update { it.copy(malayalam = wanted) } }

    override fun lookAround() = tapped { coordinator.lookAround() }

    override fun microphoneAnswered(granted: Boolean, canAskAgain: Boolean) =
        tapped { local.update { it.copy(microphone = MicrophoneState.answered(it.microphone, granted, canAskAgain)) } }

    /**
     * This is not wrapped in tapped, so the change it causes is shielded like a coordinator
     * change.
     */
    override fun microphoneRechecked(granted: Boolean) =
        local.update { it.copy(microphone = MicrophoneState.reread(it.microphone, granted)) }

    /** The part the pages are about: the one downloading, or the speech model before any is. */
    private fun part(): FirstRunPart = coordinator.state.value.setup?.part ?: FirstRunPart.SPEECH

    /**
     * The flag is raised before the action runs. Shield lowers it as soon as it builds the next
     * state.
     */
    private fun tapped(action: () -> Unit) {
        byTap = true
        action()
    }

    private fun microphoneGranted(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Each new state holds taps for a moment unless a tap brought it. */
    @Synchronized
    private fun shield(snapshot: FirstRunSnapshot, mine: Local): FirstRunUiState {
        // byTap is cleared right after this call. Only the first state built after a tap counts as
        // tap-driven.
        val next = stateOf(snapshot, mine).withTapShield(shown, WallClockMillis(), byTap)
        byTap = false
        shown = next
        return next
    }

    private fun stateOf(snapshot: FirstRunSnapshot, mine: Local): FirstRunUiState {
        val setup = snapshot.setup
        val strip = StripState.download(setup, snapshot.plan, snapshot.space)
        // onMobileData is true only when the network is both connected and metered.
        return FirstRunUiState(
            stage = snapshot.stage,
            sizes = sizes,
            malayalam = mine.malayalam,
            onMobileData = snapshot.network.connected && snapshot.network.metered,
            progress = setup?.let {
                // checking is true only while the download is Verifying. paused is true only for a
                // user pause, so a pause for any other reason is not shown as paused.
                SetupProgress(
                    part = it.part,
                    bytesDone = it.bytesDone,
                    bytesTotal = it.bytesTotal,
                    minutesLeft = it.minutesLeft,
                    checking = it.state is DownloadState.Verifying,
                    paused = (it.state as? DownloadState.Paused)?.reason == PauseReason.USER,
                    resumedFromBytes = it.resumedFromBytes,
                )
            },
            problem = when (strip?.hold) {
                StripHold.NO_CONNECTION -> FirstRunProblem.NoConnection
                StripHold.WAITING_FOR_WIFI -> FirstRunProblem.WaitingForWifi
                StripHold.SERVER -> FirstRunProblem.ServerNotAnswering
                // With no space figure, not enough space shows no problem.
                StripHold.NOT_ENOUGH_SPACE -> strip.space?.let { FirstRunProblem.NotEnoughSpace(it) }
                StripHold.BLOCKED -> FirstRunProblem.Blocked
                StripHold.DAMAGED_ONCE -> FirstRunProblem.Damaged(again = false)
                StripHold.DAMAGED -> FirstRunProblem.Damaged(again = true)
                // Recording, paused and no hold all yield no problem.
                StripHold.RECORDING, StripHold.PAUSED, null -> null
            },
            microphone = mine.microphone,
        )
    }
}
