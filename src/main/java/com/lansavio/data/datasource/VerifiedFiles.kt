package com.lansavio.data.datasource

import android.util.Log
import com.lansavio.data.config.PinnedModelFile
import java.io.File
import java.io.IOException

/**
 * רשומה מקומית של קבצים שה-SHA-256 שלהם נבדק בהצלחה — לפי שמו, גודלו, זמן-השינוי שלו
 * וה-SHA-256. קובץ שהשתנה מאז (גודל, זמן-שינוי או SHA-256 אחרים) אינו נחשב נבדק.
 */
internal object VerifiedFiles {

    /** שם קובץ-הרשומה בתיקיית המודל. */
    const val NAME = ".verified"
    /**
     * The temporary file sits in the same directory as the record, so the rename below stays
     * within one directory.
     */
    private const val TEMP_NAME = "$NAME.partial"

    /**
     * Stored as one tab-separated line per file: name, bytes, lastModified, sha256. For example, a
     * 1048576-byte file modified at 1700000000000 with hash "ab12…" is written as
     * "model.bin\t1048576\t1700000000000\tab12…".
     */
    data class Entry(val bytes: Long, val lastModified: Long, val sha256: String)

    /** הרשומה בשלמותה (שם → ערכים); אין קובץ או שהקריאה נכשלה → ריקה. שורות פגומות מדולגות. */
    fun read(dir: File): Map<String, Entry> {
        val record = File(dir, NAME)
        if (!record.isFile) return emptyMap()
        val entries = try {
            record.readLines().mapNotNull { line ->
                val fields = line.split('\t')
                // A name containing a tab splits into more than four fields, so its line is
                // dropped and that file reads as unchecked.
                if (fields.size != 4) return@mapNotNull null
                val bytes = fields[1].toLongOrNull() ?: return@mapNotNull null
                val lastModified = fields[2].toLongOrNull() ?: return@mapNotNull null
                // If a name appears twice, toMap keeps the later line.
                fields[0] to Entry(bytes, lastModified, fields[3])
            }.toMap()
        } catch (e: IOException) {
            Log.w(TAG, "The record of checked files in ${dir.name} could not be read (${e.javaClass.simpleName})")
            return emptyMap()
        }
        return entries
    }

    /**
     * האם [record] מעידה ש[file] כבר נבדק בתיקיה זו ולא השתנה מאז: הקובץ קיים, ה-SHA-256
     * שנרשם זהה ל-SHA-256 של [file], והגודל וזמן-השינוי על-הדיסק זהים לאלה שנרשמו.
     */
    fun covers(record: Map<String, Entry>, dir: File, file: PinnedModelFile): Boolean {
        val entry = record[file.spec.name] ?: return false
        val target = File(dir, file.spec.name)
        // The recorded hash is compared with the pinned hash, so a new pin makes an old entry
        // stale even when the bytes on disk are unchanged.
        return target.isFile &&
            entry.sha256 == file.sha256 &&
            entry.bytes == target.length() &&
            entry.lastModified == target.lastModified()
    }

    /**
     * הוספת [file] לרשומה עם [sha256]. גודל וזמן-שינוי נלקחים מהקובץ על-הדיסק כרגע.
     * כשל בכתיבה נרשם ביומן בלבד.
     *
     * נכתב קודם לקובץ זמני ואז מועבר למקומו.
     */
    fun add(dir: File, file: PinnedModelFile, sha256: String) {
        val target = File(dir, file.spec.name)
        // Adding with the same name replaces that file's earlier entry rather than duplicating it.
        val updated = read(dir) +
            (file.spec.name to Entry(target.length(), target.lastModified(), sha256))
        // Sorting by name means the same entries always produce the same file text.
        val text = updated.entries.sortedBy { it.key }.joinToString("") { (name, entry) ->
            "$name\t${entry.bytes}\t${entry.lastModified}\t${entry.sha256}\n"
        }
        val record = File(dir, NAME)
        val temp = File(dir, TEMP_NAME)
        try {
            temp.writeText(text)
            // renameTo reports failure by returning false rather than throwing, so the fallback is
            // needed to keep the new entries.
            if (!temp.renameTo(record)) {
                // ההעברה נכשלה: כתיבה ישירה לקובץ-הרשומה ומחיקת הקובץ הזמני.
                record.writeText(text)
                temp.delete()
            }
        } catch (e: IOException) {
            Log.w(TAG, "The record of checked files in ${dir.name} could not be written (${e.javaClass.simpleName})")
        }
    }

    private const val TAG = "ModelDownloadManager"
}
