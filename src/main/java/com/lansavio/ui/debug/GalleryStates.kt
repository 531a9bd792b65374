/*
 * Builds a fixed catalogue of MainUiState snapshots, keyed by scene name, that a debug gallery can
 * show without a live recorder. Shared segment lists and insight cards are made once, from
 * invented text, with timestamps offset from one start instant. The states are layered through
 * data-class copy: ready is the base, live adds recording data on top of it, stopped and the
 * keyboard variants derive from live, and each map entry applies its own overrides. find resolves
 * a scene name with or without the "recording_" prefix, opensTypeSheet and locked report
 * presentation flags that the state itself does not carry, and starters builds a category list
 * whose labels come from the caller. All members are vals on an object, so the states are built
 * once on first use and every lookup returns the same instances.
 */
package com.lansavio.ui.debug

import com.lansavio.domain.language.MalayalamText
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.presentation.firstrun.MicrophoneState
import com.lansavio.presentation.main.LlmStatus
import com.lansavio.presentation.main.MainUiState
import com.lansavio.presentation.main.RecorderError

/**
 * The named recording scenes of the debug gallery.
 * Every entry is invented: a brief everyday note in English, German with an
 * English translation, and Malayalam in its own script.
 */
internal object GalleryStates {

    /**
     * Every segment and insight below carries this sessionId, so all scenes read as one session
     * and no scene mixes session ids.
     */
    private const val SESSION = "gallery"

    // Recording length just past an hour: 62 minutes and 7 seconds.
    private const val PAST_AN_HOUR_MS = 3_727_000L

    // A start instant near the assembly time, so these scenes are not minted per call.
    private val start = System.currentTimeMillis() - 4 * 60_000L

    /**
     * Five complete English lines, which later become the segments s0 to s4 that the summary card
     * cites by id.
     */
    private val lines = listOf(
        "Okay, quick notes from the call with the landlord.",
        "He agreed to fix the heating before the end of the month.",
        "The rent stays the same until March, then it goes up by forty euros.",
        "I still need to send him the photos of the bathroom window.",
        "And ask whether the garage spot is still free.",
    )
    /**
     * Ids become "s0" to "s4", and timestamps step by 30 s: start+0, +30_000, and so on up to
     * +120_000 for s4. The insight's sourceSegmentIds match these ids by string, so changing the
     * "s" prefix or the order would break that link.
     */
    private val segments = lines.mapIndexed { index, text ->
        TranscriptionSegment("s$index", SESSION, text, start + index * 30_000L, isComplete = true)
    }
    /**
     * The in-progress line sits at 170 s, after the last complete segment (120 s) and after the
     * insight card (150 s), so it stays last in time. Scenes reuse it through copy(text = ...),
     * which keeps the id "partial", the timestamp and isComplete = false, and changes only the
     * words.
     */
    private val partial = TranscriptionSegment(
        id = "partial",
        sessionId = SESSION,
        text = "Remind me to call the bank about",
        timestamp = start + 170_000L,
        isComplete = false,
    )

    // Malayalam, in Malayalam script, segmented the way a live transcription arrives.
    private val malayalamLines = listOf(
        "\u0d2e\u0d3e\u0d38\u0d3e\u0d35\u0d38\u0d3e\u0d28\u0d24\u0d4d\u0d24\u0d3f\u0d28\u0d41 \u0d2e\u0d41\u0d2e\u0d4d\u0d2a\u0d4d \u0d39\u0d40\u0d31\u0d4d\u0d31\u0d3f\u0d02\u0d17\u0d4d \u0d36\u0d30\u0d3f\u0d2f\u0d3e\u0d15\u0d4d\u0d15\u0d3e\u0d2e\u0d46\u0d28\u0d4d\u0d28\u0d4d \u0d05\u0d26\u0d4d\u0d26\u0d47\u0d39\u0d02 \u0d38\u0d2e\u0d4d\u0d2e\u0d24\u0d3f\u0d1a\u0d4d\u0d1a\u0d41",
        "\u0d2e\u0d3e\u0d7c\u0d1a\u0d4d\u0d1a\u0d4d \u0d35\u0d30\u0d46 \u0d35\u0d3e\u0d1f\u0d15 \u0d05\u0d24\u0d47\u0d2a\u0d1f\u0d3f \u0d24\u0d41\u0d1f\u0d30\u0d41\u0d02",
        "\u0d2c\u0d3e\u0d24\u0d4d\u0d24\u0d4d\u0d31\u0d42\u0d02 \u0d1c\u0d28\u0d32\u0d3f\u0d28\u0d4d\u0d31\u0d46 \u0d2b\u0d4b\u0d1f\u0d4d\u0d1f\u0d4b\u0d15\u0d7e \u0d07\u0d28\u0d3f\u0d2f\u0d41\u0d02 \u0d05\u0d2f\u0d15\u0d4d\u0d15\u0d23\u0d02",
    )
    /**
     * Ids "m0" to "m2" use the same 30 s spacing as the English segments. recording_malayalam_live
     * shows these strings as they are, while keyMl passes each one through MalayalamText.clean, so
     * the two scenes show the same words before and after that step.
     */
    private val malayalamSegments =
        malayalamLines.mapIndexed { index, text ->
            TranscriptionSegment("m$index", SESSION, text, start + index * 30_000L, isComplete = true)
        }

    /**
     * German source lines, which the two translation cards below cite by segment id.
     */
    private val germanLines = listOf(
        "Guten Morgen, wir fangen mit der Planung für die Woche an.",
        "Die Regale für die Werkstatt kommen am Dienstag.",
        "Bitte schickt mir bis morgen eure Urlaubstage.",
    )
    /**
     * Ids "g0" to "g2" at start+0, +30_000 and +60_000. The translation cards cite these ids, and
     * recording_translate_live and recording_translate_partial both use this list.
     */
    private val germanSegments = germanLines.mapIndexed { index, text ->
        TranscriptionSegment("g$index", SESSION, text, start + index * 30_000L, isComplete = true)
    }
    /**
     * Each card is stamped after the segments it covers. t1 at 40 s follows g0 at 0 s. t2 at 100 s
     * follows g2 at 60 s and covers both g1 and g2, so one card can translate several segments at
     * once. title and tasks are null here, unlike the summary card.
     */
    private val translations = listOf(
        LlmInsight(
            id = "t1",
            sessionId = SESSION,
            title = null,
            content = "Good morning, let's start with the plan for the week.",
            tasks = null,
            timestamp = start + 40_000L,
            sourceSegmentIds = listOf("g0"),
        ),
        LlmInsight(
            id = "t2",
            sessionId = SESSION,
            title = null,
            content = "The shelves for the workshop arrive on Tuesday. Please send me your days off by tomorrow.",
            tasks = null,
            timestamp = start + 100_000L,
            sourceSegmentIds = listOf("g1", "g2"),
        ),
    )
    /**
     * tasks is a JSON array held as a string. The card is stamped at 150 s, after the five
     * English segments end at 120 s, and cites the first three of them.
     */
    private val insight = LlmInsight(
        id = "i1",
        sessionId = SESSION,
        title = "Heating repair and rent",
        content = "The landlord will fix the heating this month. The rent stays the same" +
            " until March, then rises by 40 euros.",
        tasks = """["Send the photos of the bathroom window","Ask whether the garage spot is free"]""",
        timestamp = start + 150_000L,
        sourceSegmentIds = listOf("s0", "s1", "s2"),
    )

    // Idle, before any recording.
    private val ready =
        MainUiState(
            isInitializing = false,
            llmStatus = LlmStatus.Ready,
            sessionMode = RecordingMode.SIMPLE_LISTENING,
            sessionCategoryId = "voice-note",
            language = RecordingLanguage.ENGLISH_OR_GERMAN,
        )

    // A recording a few minutes in, with one summary card.
    private val live =
        ready.copy(
            isRecording = true,
            completedSegments = segments,
            currentPartialSegment = partial,
            insights = listOf(insight),
            recordingDurationMillis = 207_000L,
        )
    /**
     * Stopped ends the recording and drops the partial line, keeping the segments and the summary
     * card. Its duration of 212 s is 5 s past live's 207 s. The saving and transcription-failed
     * scenes build on this state.
     */
    private val stopped = live.copy(isRecording = false, currentPartialSegment = null, recordingDurationMillis = 212_000L)

    // The hands-free keyboard over the live recording.
    private val keyEn =
        live.copy()
    /**
     * An early moment of the keyboard scene: a shortened copy of s0 only, no cards, and 9 s
     * elapsed. The partial line inherited from live is kept.
     */
    private val keyEnDe =
        keyEn.copy(
            completedSegments = listOf(segments.first().copy(text = "Okay, quick notes.")),
            insights = emptyList(),
            recordingDurationMillis = 9_000L,
        )
    /**
     * Swaps in the German segments and a German partial line. The language stays ENGLISH_OR_GERMAN
     * from ready, so this scene is told apart from keyEn only by its text. The duration is live's
     * 207 s.
     */
    private val keyDe =
        keyEn.copy(
            completedSegments = germanSegments,
            currentPartialSegment =
                partial.copy(text = "Und am Freitag ist das Büro"),
            insights = emptyList(),
        )
    /**
     * Each Malayalam segment is cleaned before it is shown, the partial line and cards are
     * cleared, and the language is set to MALAYALAM. This is the only keyboard variant that
     * changes the language.
     */
    private val keyMl =
        keyEn.copy(
            completedSegments = malayalamSegments.map { it.copy(text = MalayalamText.clean(it.text)) },
            currentPartialSegment = null,
            insights = emptyList(),
            language = RecordingLanguage.MALAYALAM,
        )

    /** scene name -> state, in the order they are offered. */
    val byName: Map<String, MainUiState> =
        linkedMapOf(
            // Idle and recording.
            "recording_ready" to ready,
            "recording_preparing" to
                ready.copy(
                    isInitializing = true,
                    isStartingRecording = true,
                    llmStatus = LlmStatus.Loading,
                ),
            "recording_starting" to
                ready.copy(isStartingRecording = true),
            "recording_live_empty" to
                ready.copy(
                    isRecording = true,
                    recordingDurationMillis = 4_000L,
                ),
            "recording_listening" to
                ready.copy(
                    isRecording = true,
                    listening = true,
                    recordingDurationMillis = 2_000L,
                ),
            "recording_live" to live,
            "recording_live_long" to
                live.copy(
                    completedSegments =
                        (0 until 6).flatMap { round ->
                            segments.map {
                                // Six rounds of the five English segments give 30 entries. The
                                // "-round" suffix keeps ids unique, for example "s3-2". The
                                // timestamp shift is round * 200 s: s3 in round 2 is start +
                                // 90_000 + 400_000 = start + 490_000. Because one round spans only
                                // 120 s, each round starts after the previous one ends, so
                                // timestamps keep rising across the list. The last entry, s4-5,
                                // lands at start + 1_120_000.
                                it.copy(
                                    id = "${it.id}-$round",
                                    timestamp = it.timestamp + round * 200_000L,
                                )
                            }
                        },
                    recordingDurationMillis = PAST_AN_HOUR_MS,
                ),
            "recording_meeting_live" to
                live.copy(
                    sessionCategoryId = "meeting",
                    sessionMode = RecordingMode.SHORT_MEETING,
                ),
            // Adding a note as it is made.
            // The same live recording with the record-as sheet open.
            "recording_record_as" to live,
            // The same, with the hands-free keyboard on.
            "recording_record_as_ml" to
                live.copy(),
            // Capturing in Malayalam, in the Malayalam script, hands-free.
            "recording_malayalam_live" to
                live.copy(
                    completedSegments = malayalamSegments,
                    currentPartialSegment = null,
                    insights = emptyList(),
                    language = RecordingLanguage.MALAYALAM,
                ),
            // The hands-free keyboard.
            "recording_key_en_de" to keyEnDe,
            "recording_key_en" to keyEn,
            "recording_key_de" to keyDe,
            // The hands-free keyboard capturing Malayalam, cleaned the way the screen shows it.
            "recording_key_ml" to keyMl,
            // The same sheet, locked.
            "recording_key_locked" to keyEn,
            // The keyboard scenes past an hour of recording.
            "recording_key_en_de_long" to keyEnDe.copy(recordingDurationMillis = PAST_AN_HOUR_MS),
            "recording_key_en_long" to keyEn.copy(recordingDurationMillis = PAST_AN_HOUR_MS),
            "recording_key_de_long" to keyDe.copy(recordingDurationMillis = PAST_AN_HOUR_MS),
            "recording_key_ml_long" to keyMl.copy(recordingDurationMillis = PAST_AN_HOUR_MS),
            "recording_key_locked_long" to keyEn.copy(recordingDurationMillis = PAST_AN_HOUR_MS),
            // Done with the keyboard, saving the recording.
            "recording_key_saving" to keyEn.copy(isRecording = false, saving = true, currentPartialSegment = null),
            // Locked: the same live recording.
            "recording_locked" to live,
            // Real-time translation from German into English.
            "recording_translate_live" to
                live.copy(
                    completedSegments = germanSegments,
                    currentPartialSegment = null,
                    insights = translations,
                    sessionMode = RecordingMode.REAL_TIME_TRANSLATION,
                    sessionCategoryId = null,
                    translationTarget = "en",
                ),
            "recording_translate_partial" to
                live.copy(
                    completedSegments = germanSegments,
                    currentPartialSegment =
                        partial.copy(text = "Und am Freitag ist das Büro wegen des Ausflugs"),
                    insights = translations,
                    sessionMode = RecordingMode.REAL_TIME_TRANSLATION,
                    sessionCategoryId = null,
                    translationTarget = "en",
                ),
            "recording_translate_first" to
                live.copy(
                    completedSegments = emptyList(),
                    currentPartialSegment = partial.copy(text = "Guten Morgen, wir fangen"),
                    insights = emptyList(),
                    sessionMode = RecordingMode.REAL_TIME_TRANSLATION,
                    sessionCategoryId = null,
                    translationTarget = "en",
                ),
            "recording_translate_same" to
                live.copy(
                    insights = emptyList(),
                    sessionMode = RecordingMode.REAL_TIME_TRANSLATION,
                    sessionCategoryId = null,
                    translationTarget = "en",
                ),
            "recording_batch_waiting" to
                live.copy(
                    insights = emptyList(),
                    insightStrategy = InsightStrategy.END_OF_SESSION,
                ),
            "recording_notes_waiting" to
                live.copy(
                    insights = emptyList(),
                    notesWaiting = true,
                ),
            "recording_saving" to stopped.copy(saving = true),
            "recording_no_model" to live.copy(insights = emptyList(), llmStatus = LlmStatus.Missing),
            "recording_ai_off" to live.copy(insights = emptyList(), settings = AppSettings(llmEnabled = false), llmStatus = LlmStatus.Off),
            "recording_ai_failed" to live.copy(insights = emptyList(), llmStatus = LlmStatus.Unavailable),
            "recording_ai_coming" to
                live.copy(
                    insights = emptyList(),
                    llmStatus = LlmStatus.Missing,
                    aiModelPending = true,
                ),
            // Failures and permission.
            "recording_error" to ready.copy(error = RecorderError.SpeechModelMissing),
            "recording_speech_model_damaged" to ready.copy(error = RecorderError.SpeechModelDamaged),
            "recording_speech_model_failed" to ready.copy(error = RecorderError.SpeechModelFailed),
            "recording_service_refused" to ready.copy(error = RecorderError.ServiceRefused),
            "recording_transcription_failed" to stopped.copy(error = RecorderError.TranscriptionFailed),
            "recording_mic_ask" to ready.copy(microphone = MicrophoneState.NOT_ALLOWED),
            "recording_mic_denied" to ready.copy(microphone = MicrophoneState.REFUSED_ONCE),
            "recording_mic_settings" to ready.copy(microphone = MicrophoneState.REFUSED_FOR_GOOD),
            // First-run step 4.
            "firstrun_s4_coach" to
                ready.copy(
                    isRecording = true,
                    completedSegments =
                        listOf(
                            TranscriptionSegment(
                                id = "c0",
                                sessionId = SESSION,
                                text = "So this is my first note.",
                                timestamp = start,
                                isComplete = true,
                            ),
                        ),
                    currentPartialSegment = partial.copy(text = "I want to see how fast the words show up"),
                    recordingDurationMillis = 42_000L,
                    llmStatus = LlmStatus.Missing,
                    firstRecordingCoach = true,
                    aiModelPending = true,
                ),
        )

    /**
     * The exact key is tried first, then the prefixed one. So "live" falls through to
     * "recording_live", and "recording_live" matches directly. A name matching neither returns
     * null, so callers must handle a missing scene.
     */
    fun find(name: String): MainUiState? = byName[name] ?: byName["recording_$name"]

    /** Whether the scene opens the record-as sheet. */
    fun opensTypeSheet(name: String): Boolean =
        name.removePrefix("recording_") in setOf("record_as", "record_as_ml")

    /** Whether the scene opens locked. */
    fun locked(name: String): Boolean =
        name == "recording_locked" || name == "locked" || name.removePrefix("recording_").let {
            // After the prefix is stripped, any name starting with "key_locked" counts, which
            // covers both recording_key_locked and recording_key_locked_long, with or without the
            // prefix. "recording_locked" strips to "locked", which does not start with
            // "key_locked", so it and the bare "locked" need their own checks before this one.
            it.startsWith("key_locked")
        }

    /**
     * Returns the same four categories on every call. Only the labels vary, because the name
     * function maps each category id to its displayed text, which lets the caller supply its own
     * strings. The ids "voice-note" and "meeting" match the sessionCategoryId values set in ready
     * and in recording_meeting_live. The fourth argument runs from 0 to 3 in list order.
     */
    fun starters(name: (String) -> String): List<RecordingCategory> =
        listOf(
            RecordingCategory("voice-note", name("voice-note"), RecordingMode.SIMPLE_LISTENING, 0, 0L),
            RecordingCategory("meeting", name("meeting"), RecordingMode.SHORT_MEETING, 1, 0L),
            RecordingCategory("idea", name("idea"), RecordingMode.SIMPLE_LISTENING, 2, 0L),
            RecordingCategory("todo", name("todo"), RecordingMode.SIMPLE_LISTENING, 3, 0L),
        )
}
