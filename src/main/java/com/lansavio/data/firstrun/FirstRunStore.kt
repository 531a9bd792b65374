/*
 * Saves first-run progress as a StoredFirstRun in a private SharedPreferences file, plus a
 * separate microphone value. read rebuilds the snapshot key by key, and write stores it back in
 * one synchronous commit, deriving the completion flag from the stage. The plan is kept as one
 * delimited string holding each part's status and counts, so read takes a bytes lookup to restore
 * sizes, and textOf and planOf must agree on that format.
 */
package com.lansavio.data.firstrun

import android.content.Context
import android.content.SharedPreferences
import com.lansavio.domain.firstrun.FirstRunFlow
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.FirstRunStage
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Where first-run progress lives between sessions.
 *
 * This is a raw editor, never the coordinator. Which step you are on is
 * [FirstRunStage]'s to decide. [write] asks [FirstRunFlow] whether onboarding
 * is complete rather than storing that flag on its own.
 */
@Singleton
public class FirstRunStore(private val prefs: SharedPreferences) {
    /**
     * Injected entry point that opens the private onboarding_prefs file; the primary constructor
     * accepts any SharedPreferences instead.
     */
    @Inject constructor(@ApplicationContext context: Context) : this(
        context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE),
    )

    /**
     * Missing keys fall back to defaults: zero timestamps and false flags, except malayalamWanted,
     * which defaults to true, and plan, which defaults to null. Saved part names with no matching
     * FirstRunPart are dropped, and bytes is only called for parts that survive parsing.
     */
    public fun read(bytes: (FirstRunPart) -> Long): StoredFirstRun = StoredFirstRun(
        stage = FirstRunStage.stored(
            name = prefs.getString(KEY_STAGE, null),
            onboardingComplete = prefs.getBoolean(KEY_DONE, false),
        ),
        stageAtMs = prefs.getLong(KEY_STAGE_AT, 0L),
        lookedAround = prefs.getBoolean(KEY_LOOKED_AROUND, false),
        malayalamWanted = prefs.getBoolean(KEY_MALAYALAM_WANTED, true),
        consentAtMs = prefs.getLong(KEY_CONSENT_AT, 0L),
        mobileOkForSetup = prefs.getBoolean(KEY_MOBILE_OK, false),
        mobileOkParts = prefs.getStringSet(KEY_MOBILE_PARTS, null).orEmpty()
            .mapNotNull { name -> FirstRunPart.entries.firstOrNull { it.name == name } }
            .toSet(),
        userPaused = prefs.getBoolean(KEY_USER_PAUSED, false),
        firstRecordingSaved = prefs.getBoolean(KEY_FIRST_RECORDING_SAVED, false),
        aiDownloadStarted = prefs.getBoolean(KEY_AI_DOWNLOAD_STARTED, false),
        plan = prefs.getString(KEY_PLAN, null)?.let { planOf(it, bytes) },
    )

    /**
     * Every field goes into one editor and is written with commit, so the values are on disk when
     * this returns; the stored completion flag always follows FirstRunFlow's verdict on the stage,
     * whatever the caller believes.
     */
    public fun write(firstRun: StoredFirstRun) {
        prefs.edit()
            .putString(KEY_STAGE, firstRun.stage.name)
            .putBoolean(KEY_DONE, FirstRunFlow.onboardingComplete(firstRun.stage))
            .putLong(KEY_STAGE_AT, firstRun.stageAtMs)
            .putBoolean(KEY_LOOKED_AROUND, firstRun.lookedAround)
            .putBoolean(KEY_MALAYALAM_WANTED, firstRun.malayalamWanted)
            .putLong(KEY_CONSENT_AT, firstRun.consentAtMs)
            .putBoolean(KEY_MOBILE_OK, firstRun.mobileOkForSetup)
            .putStringSet(KEY_MOBILE_PARTS, firstRun.mobileOkParts.mapTo(mutableSetOf(), FirstRunPart::name))
            .putBoolean(KEY_USER_PAUSED, firstRun.userPaused)
            .putBoolean(KEY_FIRST_RECORDING_SAVED, firstRun.firstRecordingSaved)
            .putBoolean(KEY_AI_DOWNLOAD_STARTED, firstRun.aiDownloadStarted)
            .apply {
                // This runs inside Kotlin's apply scope on the editor, not Editor.apply; a null
                // plan removes the key, so a later read yields null rather than an empty plan.
                val plan = firstRun.plan
                when (plan) {
                    null -> remove(KEY_PLAN)
                    else -> putString(KEY_PLAN, textOf(plan))
                }
            }
            .commit()
    }

    /**
     * Kept outside StoredFirstRun and saved with Editor.apply, which writes asynchronously;
     * setting null deletes the key.
     */
    public var microphone: String?
        get() = prefs.getString(KEY_MICROPHONE, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_MICROPHONE) else putString(KEY_MICROPHONE, value)
            }.apply()
        }

    internal companion object {
        /**
         * These strings are the keys already on disk, so changing one leaves earlier saved values
         * unread.
         */
        internal const val KEY_STAGE: String = "stage"
        internal const val KEY_DONE: String = "onboarding_complete"
        internal const val KEY_STAGE_AT: String = "stage_at"
        internal const val KEY_LOOKED_AROUND: String = "looked_around"
        internal const val KEY_MALAYALAM_WANTED: String = "malayalam_wanted"
        internal const val KEY_CONSENT_AT: String = "consent_at"
        internal const val KEY_MICROPHONE: String = "microphone"
        internal const val KEY_MOBILE_OK: String = "mobile_ok_for_speech"
        internal const val KEY_MOBILE_PARTS: String = "mobile_ok_parts"
        internal const val KEY_USER_PAUSED: String = "user_paused"
        internal const val KEY_FIRST_RECORDING_SAVED: String = "first_recording_saved"
        internal const val KEY_AI_DOWNLOAD_STARTED: String = "ai_download_started"
        internal const val KEY_PLAN: String = "plan"

        /**
         * Four fields per part, written in order: part, status, damaged count,
         * server error count. The sizes are not stored; [planOf] takes them
         * from its `bytes` argument.
         */
        internal fun textOf(plan: FirstRunPlan): String =
            plan.items.joinToString(",") { "${it.part.name}:${it.status.name}:${it.damaged}:${it.serverErrors}" }

        /**
         * Parses textOf's format entry by entry. An entry is skipped unless it has exactly four
         * fields with a known part and status; bad or negative counts become 0, and when a part
         * repeats, the first entry wins. Example: "X:Y:-2:abc" with known X and Y gives damaged 0
         * and serverErrors 0, and an empty string yields a plan with no items.
         */
        internal fun planOf(text: String, bytes: (FirstRunPart) -> Long): FirstRunPlan =
            FirstRunPlan(
                text.split(",").mapNotNull { entry ->
                    val fields = entry.trim().split(":")
                    if (fields.size != 4) return@mapNotNull null
                    val part = FirstRunPart.entries.firstOrNull { it.name == fields[0] } ?: return@mapNotNull null
                    val status = FirstRunPlan.Status.entries.firstOrNull { it.name == fields[1] } ?: return@mapNotNull null
                    FirstRunPlan.Item(
                        part = part,
                        bytes = bytes(part),
                        status = status,
                        damaged = fields[2].toIntOrNull()?.coerceAtLeast(0) ?: 0,
                        serverErrors = fields[3].toIntOrNull()?.coerceAtLeast(0) ?: 0,
                    )
                }.distinctBy { it.part },
            )
    }
}
