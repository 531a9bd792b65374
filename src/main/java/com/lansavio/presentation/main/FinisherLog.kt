/*
 * Declares an info and warning logging contract, plus a singleton that forwards both levels to
 * Android Logcat under one shared tag.
 */
package com.lansavio.presentation.main

import android.util.Log

/**
 * Logging sink for the finishing flow.
 */
interface FinisherLog {
    fun info(message: String)
    fun warn(message: String, cause: Throwable? = null)

    object Logcat : FinisherLog {
        // Both methods use this tag, so filtering Logcat by it shows every message from this sink.
        private const val TAG = "LansavioFinishing"
        override fun info(message: String) { Log.i(TAG, message) }
        override fun warn(message: String, cause: Throwable?) { Log.w(TAG, message, cause) }
    }
}
