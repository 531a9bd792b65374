/*
 * Builds fixed example first-run screen states, each keyed by a screen name, from the app's own UI
 * state classes. Setup states are made once by copying a small base state step by step, so sizes,
 * then setupBytes, then the progress values feed every entry. Home states are built on each call
 * to home, because each one needs the caller's category-name function and today's date. The names
 * list repeats the home names by hand, so it must be kept in step with the branches in home.
 */
package com.lansavio.ui.debug

import com.lansavio.data.config.DefaultModelConfig
import com.lansavio.data.config.SpeechModels
import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.FirstRunStage
import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.domain.firstrun.SpaceShortfall
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.presentation.firstrun.FirstRunProblem
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.presentation.firstrun.MicrophoneState
import com.lansavio.presentation.firstrun.SetupProgress
import com.lansavio.presentation.firstrun.SetupSizes
import com.lansavio.presentation.firstrun.StripHold
import com.lansavio.presentation.firstrun.StripState
import com.lansavio.presentation.sessions.SessionsUiState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The first-run states, as data, built from the same UI state classes the app uses.
 */
object FirstRunGallery {

    /**
     * Decimal megabytes, so 276 * MB is 276,000,000 bytes.
     */
    private const val MB = 1_000_000L

    /**
     * When the AI model spec has no byte count, aiModelBytes becomes 0L, and that also becomes the
     * total of the aiModel strip below.
     */
    val sizes = SetupSizes(
        speechBytes = SpeechModels.PARAKEET_V3.bytes,
        malayalamBytes = SpeechModels.INDICCONFORMER_ML.bytes,
        aiModelBytes = DefaultModelConfig.INSTANCE.llmSpec.bytes ?: 0L
    )

    /**
     * This is the one setup total that setup progress is measured against, and it is also the
     * input to FirstRunPlan.neededSpace in the not-enough-space screen.
     */
    private val setupBytes = sizes.download(true)

    /**
     * Only sizes is set here, and every other field keeps its FirstRunUiState default; the
     * firstrun_s1_wifi screen is this value unchanged.
     */
    private val base = FirstRunUiState(sizes = sizes)

    /**
     * The speech part is shown 276 MB into the download, but measured against the whole setup
     * total rather than the speech file alone.
     */
    private val mid = SetupProgress(
        part = FirstRunPart.SPEECH, bytesDone = 276 * MB, bytesTotal = setupBytes
    )

    // Most setup states start from this copy.
    private val held = mid.copy()

    /**
     * The microphone field keeps its default here, and that default is what firstrun_s2_mic shows;
     * the other s2 screens override microphone, progress or problem on top of it.
     */
    private val downloading = base.copy(stage = FirstRunStage.DOWNLOADING, progress = mid)

    /**
     * bytesDone equal to the total makes the progress read as complete.
     */
    private val ready = downloading.copy(
        stage = FirstRunStage.READY,
        progress = held.copy(bytesDone = setupBytes),
        microphone = MicrophoneState.ALLOWED
    )

    /** Every setup state, by screen name. */
    val setup: Map<String, FirstRunUiState> = linkedMapOf(
        "firstrun_s1_wifi" to base,
        "firstrun_s1_mobile" to base.copy(onMobileData = true),
        "firstrun_s1_space" to base.copy(
            problem = FirstRunProblem.NotEnoughSpace(
                SpaceShortfall(neededBytes = FirstRunPlan.neededSpace(setupBytes), freeBytes = 600 * MB)
            )
        ),
        "firstrun_s2_mic" to downloading,
        "firstrun_s2_mic_ok" to downloading.copy(microphone = MicrophoneState.ALLOWED),
        "firstrun_s2_checking" to downloading.copy(
            microphone = MicrophoneState.ALLOWED,
            progress = held.copy(bytesDone = 656 * MB, checking = true)
        ),
        "firstrun_s2_paused" to downloading.copy(progress = held.copy(paused = true)),
        "firstrun_s2_noconn" to downloading.copy(
            progress = held, problem = FirstRunProblem.NoConnection
        ),
        "firstrun_s2_wifi" to downloading.copy(
            progress = held.copy(bytesDone = 380 * MB),
            problem = FirstRunProblem.WaitingForWifi
        ),
        "firstrun_s2_blocked" to downloading.copy(
            progress = held.copy(bytesDone = 0), problem = FirstRunProblem.Blocked
        ),
        "firstrun_s2_server" to downloading.copy(
            progress = held, problem = FirstRunProblem.ServerNotAnswering
        ),
        "firstrun_s2_damaged" to downloading.copy(
            progress = held.copy(bytesDone = 12 * MB),
            problem = FirstRunProblem.Damaged(again = false)
        ),
        "firstrun_s2_mic_refused" to downloading.copy(
            microphone = MicrophoneState.REFUSED_ONCE
        ),
        "firstrun_s2_mic_settings" to downloading.copy(
            microphone = MicrophoneState.REFUSED_FOR_GOOD
        ),
        "firstrun_s3_ready" to ready,
        "firstrun_s3_ready_mic" to ready.copy(
            microphone = MicrophoneState.NOT_ALLOWED
        ),
    )

    /**
     * Strip progress is measured against the AI model size alone, not the full setup total.
     */
    private val aiModel = StripState.Download(
        FirstRunPart.AI_MODEL, bytesDone = 246 * MB, bytesTotal = sizes.aiModelBytes
    )

    // -- Home behind the setup screen, and the nudges ---------------------------------

    /** The home screen state for [name], or null if [name] is not a home screen. */
    fun home(name: String, category: (String) -> String): SessionsUiState? {

        // Id "first" must match the key in the finishing map and the sessionId of the
        // first-notes strip. The untitled and titled versions share it.
        val voiceNote = recording(
            "first", null, durationMs = 65_000L, category = "voice-note", category2 = category
        )
        // Copying the nested session keeps the id, timestamp and duration of voiceNote, so only
        // the title and the notes flag differ between the untitled and titled forms.
        val named = voiceNote.copy(
            session = voiceNote.session.copy(name = "Planning the week"), hasNotes = true
        )
        // It gets its own id "second", so it never picks up the finishing status or strip that are
        // tied to "first".
        val recording1 = recording(
            "second", "Shopping for the weekend", durationMs = 48_000L, category = "voice-note", category2 = category,
            hasNotes = true
        )
        // Used only in the E2B offer screen, where it is listed first so that the list shows three
        // items.
        val third = recording(
            "third", "Garden shed repair", durationMs = 131_000L, category = "idea", category2 = category,
            hasNotes = true
        )

        // Inside the outer home, this three-argument local function is what the branches call; it
        // only bundles the list, the finishing map and the strip into a SessionsUiState.
        fun home(
            recordings: List<SessionListItem>,
            finishing: Map<String, FinishingStatus>,
            strip: StripState
        ) = SessionsUiState(recordings = recordings, finishing = finishing, strip = strip)

        // Maps the session id to its status, so the key and the status's own id must both be
        // "first" for the row to show as waiting.
        val waiting = mapOf(
            "first" to FinishingStatus("first", FinishingStatus.Phase.WAITS_FOR_MODEL)
        )

        // Setup screen names also fall through to null here, because those states live only in the
        // setup map.
        return when (name) {
            // First recording made while the files are still coming down.
            "firstrun_home_waits" -> home(
                listOf(voiceNote), waiting, aiModel
            )

            // The download held while recording.
            "firstrun_home_paused" -> home(
                listOf(voiceNote), waiting, aiModel.copy(hold = StripHold.RECORDING)
            )

            // A short recording being finished while the AI model comes down.
            "firstrun_home_short" -> home(
                listOf(recording("first", null, durationMs = 9_000L, category = "voice-note", category2 = category)),
                mapOf("first" to FinishingStatus("first", FinishingStatus.Phase.RUNNING, step = FinishStep.Name)),
                aiModel
            )

            // The first notes strip.
            "firstrun_home_first_notes" -> home(
                listOf(named), emptyMap(), StripState.FirstNotes(sessionId = "first")
            )

            // The nudges over the list.
            "firstrun_nudge_ping" -> home(
                listOf(recording1, named), emptyMap(), StripState.Nudge(NudgeId.NOTIFY_PING)
            )
            "firstrun_nudge_ping_missed" -> home(
                listOf(named), emptyMap(), StripState.Nudge(NudgeId.NOTIFY_PING, missedNotes = true)
            )
            "firstrun_nudge_e2b" -> home(
                listOf(third, recording1, named), emptyMap(), StripState.Nudge(NudgeId.E2B_OFFER)
            )

            else -> null
        }
    }

    /**
     * name becomes the session id, title becomes the display name and may be null for an untitled
     * row, and category2 turns the category id into the shown category name.
     */
    private fun recording(
        name: String, title: String? = null, durationMs: Long, category: String, category2: (String) -> String,
        hasNotes: Boolean = false
    ): SessionListItem {
        // Today at 09:12 local time.
        val at = LocalDate.now().atTime(LocalTime.of(9, 12)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // hasTranscript is always true. Every item built on the same day gets the same createdAt,
        // so the row order on screen comes from the order of the list passed in.
        return SessionListItem(
            session = TranscriptionSession(
                id = name,
                name = title,
                createdAt = at,
                lastModifiedAt = at,
                mode = RecordingMode.SIMPLE_LISTENING,
                durationMs = durationMs,
                categoryId = category
            ),
            categoryName = category2(category),
            hasTranscript = true, hasNotes = hasNotes
        )
    }

    /** All screen names: the setup states, then the home states. */
    val names: List<String> = setup.keys.toList() + listOf(
        "firstrun_home_waits", "firstrun_home_paused", "firstrun_home_short", "firstrun_home_first_notes",
        "firstrun_nudge_ping", "firstrun_nudge_ping_missed", "firstrun_nudge_e2b"
    )
}
