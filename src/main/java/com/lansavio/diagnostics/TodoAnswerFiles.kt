/*
 * Keeps raw answer text as files in one directory, named by session id plus either a window number
 * or a call tag, and deletes them again per step or per session. Each public method first checks
 * the session id against letters, digits and hyphens, and the tag against AnswerLog.CALL, so names
 * cannot contain dots or slashes that lead outside dir. Problems are reported through warn, which
 * defaults to Log.w, and are never thrown. Writes go through writeAnswer, and both clear and
 * forget build a whole-name regex that they hand to delete.
 */
package com.lansavio.diagnostics

import android.util.Log
import com.lansavio.domain.usecase.todo.AnswerLog
import java.io.File
import java.io.IOException

class TodoAnswerFiles(
    private val dir: File,
    private val warn: (message: String, error: Throwable?) -> Unit = { message, error ->
        Log.w(TAG, message, error)
    },
) : AnswerLog {

    override fun todoAnswer(sessionId: String, window: Int, answer: String) {
        if (!SAFE_ID.matches(sessionId) || window < 0) {
            // Returning warn's Unit ends the call, so a negative window never yields a name like
            // "s1--1.json".
            return warn(NOT_A_FILE_NAME, null)
        }
        writeAnswer("$sessionId-$window.json", answer, "A raw to-do answer was not kept")
    }

    override fun answer(sessionId: String, call: String, answer: String) {
        if (!SAFE_ID.matches(sessionId) || !CALL.matches(call)) {
            return warn(ANSWER_NOT_A_FILE_NAME, null)
        }
        writeAnswer("$sessionId-$call.txt", answer, "A raw answer was not kept")
    }

    override fun clear(sessionId: String, calls: String) {
        if (!SAFE_ID.matches(sessionId) || !CALL.matches(calls)) return
        // The pattern must match the whole name, so for a session "s1" and a tag t it matches
        // "s1-t.txt" and "s1-t-2.txt" but not "s1-t.json".
        val prefix = Regex(Regex.escape("$sessionId-$calls") + "(?:-[a-z0-9]+)*\\.txt")
        delete(prefix, "raw answers of a step run again")
    }

    override fun forget(sessionId: String) {
        if (!SAFE_ID.matches(sessionId)) return
        // This covers both kinds of file a session can have: numbered .json window files and
        // tagged .txt files.
        val answers = Regex(
            Regex.escape(sessionId) + "-(?:\\d+\\.json|" + CALL.pattern + "\\.txt)",
        )
        delete(answers, "raw answers of a deleted recording")
    }

    private fun writeAnswer(name: String, answer: String, failure: String) {
        try {
            dir.mkdirs()
            File(dir, name).writeText(answer)
        } catch (e: IOException) {
            warn(failure, e)
        }
    }

    private fun delete(names: Regex, what: String) {
        // If listFiles returns null, for example because the directory is missing, nothing is
        // deleted and no warning is given.
        val kept = dir.listFiles { file -> names.matches(file.name) } ?: return
        var undeleted = 0
        // A failed delete is counted and does not stop the loop, so one warning reports the total.
        for (file in kept) if (!file.delete()) undeleted++
        if (undeleted > 0) warn("$undeleted $what were not deleted", null)
    }

    companion object {
        private const val TAG = "LansavioDebug"

        private val SAFE_ID = Regex("[A-Za-z0-9-]+")

        private const val NOT_A_FILE_NAME = "No raw to-do answer kept for an id that is not a file name"
        private const val ANSWER_NOT_A_FILE_NAME = "No raw answer kept for an id that is not a file name or a tag of no step"

        /**
         * A getter, so it reads AnswerLog.CALL on each use.
         */
        private val CALL get() = AnswerLog.CALL

        const val DIR = "debug/todo-answers"
    }
}
