/*
 * Builds the launch request for a notes-ready notification, reads launch targets back out of
 * intent extras, and decides whether opening is allowed given the recorder state. The session ID
 * that notesReadyTap writes under the NOTES_SESSION_ID key is the same one launchesOf reads back
 * as AppLaunch.OpenRecording, so the key strings in both places must stay the same. TapIntent
 * holds only plain strings and ints, so it can be built and compared without Android.
 */
package com.lansavio.ui

import android.content.Intent
import com.lansavio.presentation.main.ActiveRecorder

/**
 * 通知タップの意図と経路選択。
 *
 * 完了通知のタップは [TapIntent] で宣言し、配送時に訪れていた画面に依らず
 * 「ホーム画面 + 対象レコード自動オープン」の体験を再現するため、起動フラグを
 * `FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP` に固定する。
 */
internal object NotificationTaps {

    /**
     * 録音中のみ誘導を抑止。
     * `null`（状態未確定）と `IDLE` は安定とみなし、`STARTING`/`RECORDING`/`SAVING` は `false`。
     */
    fun mayOpen(activity: ActiveRecorder.Activity?): Boolean = when (activity) {
        // Every active phase blocks opening. The when has no else branch, so adding a new Activity
        // value stops compilation until it is placed in one of these groups.
        ActiveRecorder.Activity.STARTING,
        ActiveRecorder.Activity.RECORDING,
        ActiveRecorder.Activity.SAVING,
        -> false
        // Grouping null with IDLE means a caller that has not yet seen any recorder state still
        // opens the target: mayOpen(null) returns true.
        ActiveRecorder.Activity.IDLE,
        null,
        -> true
    }

    /**
     * 録音ノート完了通知のタップ意図。
     * ランチャー起動としてホーム画面を開き、エクストラのセッション ID で対象レコードを開かせる。
     */
    fun notesReadyTap(sessionId: String): TapIntent = TapIntent(
        action = Intent.ACTION_MAIN,
        categories = setOf(Intent.CATEGORY_LAUNCHER),
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        extras = mapOf("com.lansavio.extra.NOTES_SESSION_ID" to sessionId),
    )

    /**
     * エクストラを名前で読む関数から起動先を取り出す（例: `intent::getStringExtra`）。
     * 空または空白だけの値は無視する。
     */
    fun launchesOf(extra: (String) -> String?): List<AppLaunch> = listOfNotNull(
        extra("com.lansavio.extra.TODO_ID")?.takeIf { it.isNotBlank() }?.let(AppLaunch::OpenTodo),
        extra("com.lansavio.extra.NOTES_SESSION_ID")?.takeIf { it.isNotBlank() }?.let(AppLaunch::OpenRecording),
    )

    /** 配送に使う PendingIntent の中身の宣言（Android 依存なし）。 */
    data class TapIntent(
        val action: String,
        val categories: Set<String>,
        val flags: Int,
        val extras: Map<String, String>,
    )
}
