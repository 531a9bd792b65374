/*
 * Runs QuickKeyBindingReader.read off the main thread on Dispatchers.IO, then stores the snapshot
 * in the Compose state back on the caller's dispatcher.
 */
package com.lansavio.ui.screens

import android.content.ContentResolver
import androidx.compose.runtime.MutableState
import com.lansavio.domain.settings.KeyRead
import com.lansavio.quickkey.QuickKeyBindingReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadQuickKeyRead(
    resolver: ContentResolver,
    target: MutableState<KeyRead>,
) {
    val snapshot = withContext(Dispatchers.IO) {
        QuickKeyBindingReader.read(resolver)
    }
    // Skipped if the coroutine is cancelled during the read, since withContext then throws.
    target.value = snapshot
}
