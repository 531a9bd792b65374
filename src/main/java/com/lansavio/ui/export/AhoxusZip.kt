package com.lansavio.ui.export

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * One cumulative, shareable zip: `arecorder~<yyyyMMdd't'HHmm><airport>.zip`
 * carries the export time and airport in its name.
 *
 * Structure:
 *  - work copy   filesDir  – freshest copy, used as merge base.
 *  - Downloads   shared    – the visible, shareable pack. Same name =
 *                            replaced; every other pack is deleted after a
 *                            successful publish.
 *
 * Merge is by zip entry name: rebuild = old entries (minus replaced and
 * deleted ones) + new. Without a work copy, the newest pack in Downloads
 * seeds it.
 */
object AhoxusZip {

    class Entry private constructor(
        val name: String,
        val text: String?,
        val file: File?,
    ) {
        companion object {
            fun text(name: String, text: String) = Entry(safe(name), text, null)
            fun file(name: String, file: File) = Entry(safe(name), null, file)
        }
    }

    /** Convenience for callers with a single loose text file. */
    fun putText(context: Context, name: String, text: String) =
        put(context, listOf(Entry.text(name, text)), emptySet())

    /**
     * Backslashes and slashes become underscores, so an entry never nests into a zip directory;
     * "a/b\c" gives "a_b_c", and a blank name becomes "note.txt". Distinct names can collapse to
     * the same entry name.
     */
    private fun safe(name: String) = name.replace('\\', '_').replace("/", "_").trim()
        .ifEmpty { "note.txt" }

    private const val PREFIX = "arecorder~"
    private const val SUFFIX = ".zip"
    private const val WORK = "arecorder-pack.zip"
    private const val FOLDED = "ahoxusrecorder-folded"
    private val lock = Any()
    private val stampFormat = DateTimeFormatter.ofPattern("yyyyMMdd't'HHmm", Locale.ROOT)

    /** Add/replace [writes], drop [deletes] by entry name, then publish. */
    fun put(context: Context, writes: List<Entry>, deletes: Set<String>) = synchronized(lock) {
        val work = File(context.filesDir, WORK)
        // The temp name is fixed, which is why every caller must hold the lock.
        val next = File(context.filesDir, "$WORK.next")
        ensureWork(context, work)
        rewrite(work, next, writes, deletes)
        // If the rename fails, the work copy is overwritten by copying, then the temp file is
        // removed.
        if (!next.renameTo(work)) {
            next.copyTo(work, overwrite = true)
            next.delete()
        }
        publish(context, work)
        // One-time: absorb the loose files of the old Downloads folder.
        foldFolder(context, work)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Work copy
    ///////////////////////////////////////////////////////////////////////////

    private fun ensureWork(context: Context, work: File) {
        // An existing work copy always wins; Downloads is read only when there is none.
        if (work.isFile) return
        // Only our own packs; the newest one seeds the work copy.
        val current = listPacks(context).maxByOrNull { it.second } ?: return
        // A null stream leaves no work copy, so the rewrite starts from the new entries alone.
        context.contentResolver.openInputStream(current.first)?.use { input ->
            FileOutputStream(work).use { output -> input.copyTo(output) }
        }
    }

    private fun rewrite(current: File, next: File, writes: List<Entry>, deletes: Set<String>) {
        // Written names are dropped from the old copy as well, so a replaced entry appears once.
        // Two writes sharing a name make putNextEntry throw on the second.
        val dropped = writes.map { it.name }.toSet() + deletes
        ZipOutputStream(FileOutputStream(next)).use { out ->
            if (current.isFile && current.length() > 0) {
                ZipInputStream(current.inputStream()).use { zin ->
                    while (true) {
                        val entry = zin.nextEntry ?: break
                        // Directory entries are not carried over; only files survive a rewrite.
                        if (!entry.isDirectory && entry.name !in dropped) {
                            // A fresh ZipEntry lets the output recompute size and CRC for the
                            // recompressed data instead of carrying the input's values.
                            out.putNextEntry(ZipEntry(entry.name))
                            zin.copyTo(out)
                            out.closeEntry()
                        }
                        zin.closeEntry()
                    }
                }
            }
            for (w in writes) {
                out.putNextEntry(ZipEntry(w.name))
                val f = w.file
                if (f != null && f.isFile) {
                    f.inputStream().use { it.copyTo(out) }
                } else {
                    out.write((w.text ?: "").toByteArray(Charsets.UTF_8))
                }
                out.closeEntry()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Publish into Downloads
    ///////////////////////////////////////////////////////////////////////////

    private fun publish(context: Context, work: File) {
        if (!work.isFile) return
        val collection = downloads()
        val relPath = downloadsPath()
        // The name has minute resolution: a second export from the same airport within that minute
        // finds and overwrites the same pack. A 14:05 export carries "t1405" before the airport
        // code.
        val displayName = stampName()
        val resolver = context.contentResolver

        // Write the new pack before deleting the others, so a failed save
        // never loses the previous pack.
        val existing = find(context, collection, displayName, relPath)
        val target = insert(context, collection, displayName, relPath)
            ?: return
        // Any failure mid-copy: drop a newly inserted target so a truncated
        // pack is not left behind.
        try {
            // The new pack is marked pending, so it stays hidden while being written.
            resolver.update(target, pending(1), null, null)
            // "wt" truncates, so a shorter pack leaves no tail of the older bytes.
            resolver.openOutputStream(target, "wt").use { out ->
                checkNotNull(out) { "no stream for $displayName" }
                work.inputStream().use { input -> input.copyTo(out) }
            }
            resolver.update(target, pending(0), null, null)
        } catch (e: Exception) {
            // Only the pack inserted by this call is removed; a pack that already existed is kept.
            resolver.delete(target, null, null)
            throw e
        }
        if (existing != null) {
            resolver.delete(existing, null, null)
            resolver.update(target, android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            }, null, null)
        }
        val targetId = android.content.ContentUris.parseId(target)

        // Rotation: every other pack is superseded — keep exactly one in
        // Downloads.
        for ((uri, _) in listPacks(context)) {
            // This is reached only after the copy succeeded. A failed listing yields no packs
            // here, so nothing is deleted.
            if (android.content.ContentUris.parseId(uri) != targetId) resolver.delete(uri, null, null)
        }
    }

    /**
     * One-time lift of the loose files in Downloads/ahoxusrecorder/: those the
     * work copy doesn't carry yet are folded into it and the pack is
     * republished, then all loose files are deleted. A marker file keeps this
     * from running again; a failure throws before the marker is written, so
     * the next call retries.
     */
    private fun foldFolder(context: Context, work: File) {
        val marker = File(context.filesDir, FOLDED)
        if (marker.isFile) return
        val collection = downloads()
        val relPath = "${Environment.DIRECTORY_DOWNLOADS}/ahoxusrecorder/"
        // A failed listing returns before the marker is written, so the fold is retried on the
        // next call.
        val folder = listNamed(context, collection, relPath) ?: return
        if (folder.isEmpty()) {
            // An empty folder still writes the marker, so it is never queried again.
            marker.writeText("none") // sentinel: nothing to fold
            return
        }
        // Skip names the work copy already carries.
        val present = zipNames(work)
        val fresh = folder.filter { it.second !in present }
        if (fresh.isNotEmpty()) {
            val next = File(context.filesDir, "$WORK.fold")
            ZipOutputStream(FileOutputStream(next)).use { out ->
                if (work.isFile) {
                    ZipInputStream(work.inputStream()).use { zin ->
                        while (true) {
                            val entry = zin.nextEntry ?: break
                            if (!entry.isDirectory) {
                                out.putNextEntry(ZipEntry(entry.name))
                                zin.copyTo(out)
                                out.closeEntry()
                            }
                            zin.closeEntry()
                        }
                    }
                }
                for ((uri, display) in fresh) {
                    // A file whose stream can't be opened adds no entry.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: continue
                    out.putNextEntry(ZipEntry(safe(display)))
                    out.write(bytes)
                    out.closeEntry()
                }
            }
            if (!next.renameTo(work)) { next.copyTo(work, overwrite = true); next.delete() }
            publish(context, work) // merged, fully-written pack first …
        }
        // … then the loose files go.
        for ((uri, _) in folder) {
            // Every listed loose file is deleted, including those the pack already carried.
            context.contentResolver.delete(uri, null, null)
        }
        marker.writeText("folded") // permanent: never fold again
    }

    private fun stampName(): String {
        val zone = ZoneId.systemDefault()
        val stamp = stampFormat.format(java.time.Instant.now().atZone(zone))
        // Name carries when and from where.
        return "$PREFIX$stamp${AirportCode.of(null, zone)}$SUFFIX"
    }

    private fun downloads(): Uri = android.provider.MediaStore.Downloads.getContentUri("external_primary")
    private fun downloadsPath(): String = "${Environment.DIRECTORY_DOWNLOADS}/"

    private fun insert(context: android.content.Context, collection: Uri, name: String, path: String): Uri? {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/zip")
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, path)
            // The pack stays pending, hidden from other apps, until publish clears the flag after
            // writing.
            put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
        }
        return context.contentResolver.insert(collection, values)
    }

    private fun find(
        context: android.content.Context,
        collection: Uri,
        name: String,
        path: String,
    ): Uri? {
        val cursor = context.contentResolver.query(
            collection,
            arrayOf(android.provider.MediaStore.MediaColumns._ID),
            "${android.provider.MediaStore.MediaColumns.DISPLAY_NAME}=? AND " +
                "${android.provider.MediaStore.MediaColumns.RELATIVE_PATH}=?",
            arrayOf(name, path),
            null,
        ) ?: return null
        cursor.use {
            // Only the first matching row is used.
            if (!it.moveToFirst()) return null
            return android.content.ContentUris.withAppendedId(
                collection,
                it.getLong(0),
            )
        }
    }

    /** Null when Downloads could not be listed at all — callers must skip
     *  their plan-then-delete step rather than act on a blind (empty) read. */
    private fun listNamed(context: Context, collection: Uri, relPath: String): List<Pair<Uri, String>>? {
        val out = mutableListOf<Pair<Uri, String>>()
        val cursor = context.contentResolver.query(
            collection,
            arrayOf(android.provider.MediaStore.MediaColumns._ID, android.provider.MediaStore.MediaColumns.DISPLAY_NAME),
            "${android.provider.MediaStore.MediaColumns.RELATIVE_PATH}=?",
            arrayOf(relPath),
            null,
        ) ?: return null
        cursor.use {
            val idCol = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID)
            val nameCol = it.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
            while (it.moveToNext()) {
                // Rows without a display name are skipped.
                val name = it.getString(nameCol) ?: continue
                out.add(android.content.ContentUris.withAppendedId(collection, it.getLong(idCol)) to name)
            }
        }
        return out
    }

    private fun listPacks(context: Context): List<Pair<Uri, String>> =
        listNamed(context, downloads(), downloadsPath())
            .orEmpty()
            .filter { it.second.startsWith(PREFIX) && it.second.endsWith(SUFFIX) }

    private fun zipNames(work: File): Set<String> {
        if (!work.isFile || work.length() == 0L) return emptySet()
        val names = HashSet<String>()
        ZipInputStream(work.inputStream()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                names.add(entry.name)
                zin.closeEntry()
            }
        }
        return names
    }

    private fun pending(value: Int) = android.content.ContentValues().apply {
        put(android.provider.MediaStore.MediaColumns.IS_PENDING, value)
    }
}
