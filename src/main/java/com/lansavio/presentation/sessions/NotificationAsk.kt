package com.lansavio.presentation.sessions

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers whether the notification question has been asked, and how many notes were saved while notifications were not allowed.
 */
object NotificationAsk {

    const val PREFERENCES = "reminder_prompt"
    const val KEY_ASKED = "asked"
    // How many notes were saved without being able to notify.
    const val KEY_NOTES_MISSED = "notes_missed"

    /**
     * Stays true once markAsked has run; nothing here clears it.
     */
    fun asked(context: Context): Boolean = preferences(context).getBoolean(KEY_ASKED, false)

    fun markAsked(context: Context) {
        preferences(context).edit().putBoolean(KEY_ASKED, true).apply()
    }

    /** How many notes slipped through without notifications. Zero until that has actually happened. */
    fun notesMissed(context: Context): Int = preferences(context).getInt(KEY_NOTES_MISSED, 0)

    /** One more note that never got to speak. Returns the new total. */
    fun markNotesMissed(context: Context): Int {
        val preferences = preferences(context)
        // Locked so two increments in this process cannot read the same count and lose one.
        // apply() updates the in-memory values at once, so the next read sees the new total.
        synchronized(this) {
            val missed = preferences.getInt(KEY_NOTES_MISSED, 0) + 1
            preferences.edit().putInt(KEY_NOTES_MISSED, missed).apply()
            return missed
        }
    }

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
