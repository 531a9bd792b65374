package com.lansavio.ui.screens

import android.content.Context
import android.content.SharedPreferences

/**
 * Carries the number of moved ideas to the next launch: posted once,
 * read once, then forgotten.
 */
object IdeasNotice {

    private const val KEY_MOVED = "ideas_moved"

    /**
     * A second post before a take overwrites the earlier count.
     */
    fun postMoved(context: Context, count: Int) = postMoved(prefs(context), count)

    fun takeMoved(context: Context): Int? = takeMoved(prefs(context))

    /** Separate so a test can hold its own preferences. */
    fun postMoved(prefs: SharedPreferences, count: Int) =
        prefs.edit().putInt(KEY_MOVED, count).apply()

    /** One read, one delete. */
    fun takeMoved(prefs: SharedPreferences): Int? {
        // Checking for the key first tells "nothing posted" (null) apart from a posted 0.
        if (!prefs.contains(KEY_MOVED)) return null
        val moved = prefs.getInt(KEY_MOVED, 0)
        // The removal shows at once in these preferences, so a second take returns null.
        prefs.edit().remove(KEY_MOVED).apply()
        return moved
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("startup_once", Context.MODE_PRIVATE)
}
