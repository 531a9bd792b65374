/*
 * Keeps a NudgeLedger in a shared-preferences file and mirrors it in a StateFlow. Update applies a
 * change to the current value, writes the result's stored entries to the file, then publishes it
 * and logs each changed nudge; being synchronized, the read, change and write happen as one step.
 */
package com.lansavio.presentation.sessions

import android.content.Context
import android.util.Log
import com.lansavio.domain.firstrun.NudgeLedger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PrefsNudgeLedgerStore @Inject constructor(
    @ApplicationContext context: Context,
) : NudgeLedgerStore {

    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Loaded once, at construction, from every entry in the file.
     */
    private val state = MutableStateFlow(NudgeLedger.read(preferences.all))
    override val ledger: StateFlow<NudgeLedger> = state.asStateFlow()

    @Synchronized
    override fun update(change: (NudgeLedger) -> NudgeLedger) {
        val before = state.value
        val after = change(before)
        // An unchanged ledger writes nothing, emits nothing and logs nothing.
        if (after == before) return

        val editor = preferences.edit()
        // Values that are not a String, Long or Boolean are skipped and never written.
        for ((key, value) in after.stored()) when (value) {
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> Unit
        }
        editor.apply()

        state.value = after
        // Logs one line per nudge whose state differs between the old and new ledger.
        for ((id, nudge) in before.changes(after)) Log.i(TAG, "id=$id state=$nudge")
    }

    override fun log(line: String) {
        Log.i(TAG, line)
    }

    companion object {
        const val TAG = "LansavioNudge"
        const val FILE = "nudge_ledger"
    }
}
