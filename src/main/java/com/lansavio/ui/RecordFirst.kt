package com.lansavio.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lansavio.presentation.quickkey.QuickRecordingViewModel
import kotlinx.coroutines.flow.first

/**
 * 録音ファースト: 設定のホーム用カテゴリ・言語で録音を作成し、作成できればレコーダー画面を開く。
 * 成否に関わらず最後に [starting] を解除する。
 */
internal suspend fun recordFirstSession(
    activity: MainActivity?,
    navController: NavHostController,
    quickRecording: QuickRecordingViewModel,
    starting: MutableState<Boolean>,
) {
    try {
        // A missing activity or settings repository returns without opening anything; the finally
        // block still clears the flag.
        val settings = activity?.settingsRepository?.settings?.first() ?: return
        val id = quickRecording.createRecording(
            settings.homeCategoryId,
            settings.homeLanguage,
        )
        if (id != null) navController.openRecorder(id)
    } finally {
        // This runs on early return, exception or cancellation, so starting never stays
        // true.
        starting.value = false
    }
}
