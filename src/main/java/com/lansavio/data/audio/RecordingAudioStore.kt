/*
 * Keeps each recording's audio in an app-private directory as a WAV or a compressed AAC file, next
 * to a text index of runs, line spans and a keep flag, and serves it through the repository
 * interface. Every entry point first maps the session id to its file paths with files(), which
 * refuses ids that are not plain names; readers then prefer the WAV and fall back to the m4a.
 * Index rewrites, keep flags and the final WAV-to-AAC swap all hold indexLock, so a keep flag set
 * during a compression is seen before the WAV is deleted. compress holds compressLock for its
 * whole run and publishes its id in compressing, so inventory spares its unfinished file.
 * Deletions and compressions that saved bytes signal observers through changes.
 */
package com.lansavio.data.audio

import android.content.Context
import android.util.Log
import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.repository.AudioFileInfo
import com.lansavio.domain.repository.RecordingAudioRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores the audio of recordings in app-private files, with an index of where their lines were
 * said and whether the audio is kept.
 */
@Singleton
class RecordingAudioStore internal constructor(
    /** Where the audio lives. */
    private val dir: File,
    /** Where audio is decoded into. */
    private val decodedDir: File,
    private val compressor: AudioCompressor,
    private val decoder: AudioDecoder,
    private val info: (String) -> Unit,
    private val warn: (String, Throwable?) -> Unit,
    private val syncToDisk: (File) -> Unit = { file -> RandomAccessFile(file, "rw").use { it.fd.sync() } },
) : RecordingAudioRepository {

    // Hilt's constructor puts audio under filesDir/audio and decoded copies under
    // cacheDir/transcribe, uses the MediaCodec encoder and decoder, and logs through Log with TAG.
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        dir = File(context.filesDir, DIR),
        decodedDir = File(context.cacheDir, DECODED_DIR),
        compressor = MediaCodecAudioCompressor(),
        decoder = MediaCodecAudioDecoder(),
        info = { Log.i(TAG, it) },
        warn = { message, cause -> Log.w(TAG, message, cause) },
    )

    // Held for every index rewrite or append and for the swap in replaceWav, so a keep flag and
    // the rename of compressed audio can't interleave.
    private val indexLock = Mutex()
    // Held across the whole encode, verify and swap in compress, so two compressions never share
    // an in-progress file.
    private val compressLock = Mutex()

    // With one extra slot and DROP_OLDEST, tryEmit never suspends or fails, and a slow collector
    // sees a burst of changes merged rather than queued.
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The compression being run now; its unfinished file is not an orphan, or it would be deleted. */
    @Volatile private var compressing: String? = null

    // Only ASCII letters, digits and dashes pass, so an id such as "../x" can never name a file
    // outside dir; all three files share the id as their base name.
    fun files(sessionId: String): RecordingAudioFiles? {
        if (!SAFE_ID.matches(sessionId)) {
            warn("No audio for a recording id that is not a file name", null)
            return null
        }
        return RecordingAudioFiles(
            wav = File(dir, "$sessionId.wav"),
            index = File(dir, "$sessionId.idx"),
            m4a = File(dir, "$sessionId.m4a"),
        )
    }

    // When both a WAV and an m4a exist, the WAV wins; read errors become null with a warning
    // rather than an exception.
    override suspend fun find(sessionId: String): RecordingAudio? = withContext(Dispatchers.IO) {
        val files = files(sessionId) ?: return@withContext null
        try {
            when {
                files.wav.isFile -> findWav(sessionId, files)
                files.m4a.isFile -> findAac(sessionId, files)
                else -> null
            }
        } catch (e: IOException) {
            warn("The audio of a recording couldn't be read", e)
            null
        }
    }

    private fun findWav(sessionId: String, files: RecordingAudioFiles): RecordingAudio? {
        val length = Wav.repair(files.wav) // The bytes of sound, or null when Lansavio didn't write the file.
        if (length == null) {
            warn("The audio file of a recording is not one Lansavio wrote; ignoring it", null)
            return null
        }
        if (length == 0L) return null // No sound was recorded.

        // A missing index yields NO_ENTRIES, so the audio is still found, with no runs or lines.
        val entries = entriesOf(files)
        // sizeBytes counts the audio file plus the index, when there is one.
        return RecordingAudio(
            sessionId = sessionId,
            path = files.wav.path,
            durationMs = Wav.durationMs(length),
            runs = entries.runs,
            lines = entries.lines,
            kept = entries.kept,
            sizeBytes = files.wav.length() + indexBytes(files),
        )
    }

    // Unlike findWav, this sets the encoding to AAC explicitly; a null or non-positive duration
    // makes the file be ignored.
    private fun findAac(sessionId: String, files: RecordingAudioFiles): RecordingAudio? {
        // The duration is read off the file itself.
        val ends = decoder.durationMs(files.m4a)
        if (ends == null || ends <= 0) {
            warn("The compressed audio of a recording can't be read; ignoring it", null)
            return null
        }

        val entries = entriesOf(files)
        return RecordingAudio(
            sessionId = sessionId,
            path = files.m4a.path,
            durationMs = ends,
            runs = entries.runs,
            lines = entries.lines,
            encoding = AudioEncoding.AAC,
            kept = entries.kept,
            sizeBytes = files.m4a.length() + indexBytes(files),
        )
    }

    // Only file sizes are checked: a WAV of 44 bytes or fewer counts as header only, hence no
    // sound, and nothing is parsed.
    override suspend fun hasAudio(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        val files = files(sessionId) ?: return@withContext false
        holdsAudio(files)
    }

    /** Whether the files hold any sound: a WAV longer than its header, or a non-empty AAC. */
    private fun holdsAudio(files: RecordingAudioFiles): Boolean =
        files.wav.isFile && files.wav.length() > 44L || files.m4a.isFile && files.m4a.length() > 0L

    /**
     * Writes down where the supplied lines were said.
     *
     * [kept] is read off the file rather than taken as a parameter.
     */
    override suspend fun replaceLines(sessionId: String, lines: Map<String, AudioSpan>) = withContext(NonCancellable + Dispatchers.IO) {
        // Existing runs and the keep flag are carried over, while the lines are replaced as a
        // whole. NonCancellable lets the write finish even if the caller is cancelled.
        val files = files(sessionId) ?: return@withContext
        indexLock.withLock {
            try {
                val entries = if (files.index.isFile) AudioIndex.parse(files.index.readText()) else NO_ENTRIES
                // The index is written to a ".new" sibling and renamed over the old one, so an
                // interrupted write leaves the old index intact instead of a truncated one.
                val replacement = File(dir, "${files.index.name}.new")
                replacement.writeText(AudioIndex.format(entries.runs, lines, entries.kept))
                if (!replacement.renameTo(files.index)) {
                    replacement.delete()
                    throw IOException("The new index didn't replace the old one")
                }
            } catch (e: IOException) {
                warn("Where the new lines were said wasn't stored; they are found by their times", e)
            }
        }
    }

    // The flag is appended as a record rather than rewriting the index, under the same lock as
    // replaceLines and the WAV swap.
    override suspend fun setKept(sessionId: String, kept: Boolean) = withContext(NonCancellable + Dispatchers.IO) {
        val files = files(sessionId) ?: return@withContext
        indexLock.withLock {
            // Without any file there is nothing to keep, and appending would create an index.
            if (files.wav.isFile || files.m4a.isFile || files.index.isFile) try {
                files.index.appendText(AudioIndex.keep(kept))
            } catch (e: IOException) {
                warn("Whether to keep the audio of a recording wasn't stored", e)
            }
        }
    }

    override suspend fun delete(sessionId: String) = withContext(NonCancellable + Dispatchers.IO) {
        val files = files(sessionId) ?: return@withContext
        // A change is emitted even when deletion fails, so observers re-read whatever remains.
        if (!files.delete()) {
            warn("The audio of a deleted recording couldn't be deleted", null)
        }
        changes.tryEmit(Unit)
        Unit
    }

    override suspend fun deleteAll() = withContext(NonCancellable + Dispatchers.IO) {
        // Removes every entry in dir, including indexes and in-progress files; if dir is missing,
        // listFiles gives null and nothing happens.
        dir.listFiles()?.forEach { file ->
            if (!file.delete()) warn("An audio file couldn't be deleted", null)
        }
        changes.tryEmit(Unit)
        Unit
    }

    override suspend fun inventory(): List<AudioFileInfo> = withContext(Dispatchers.IO) {
        val names = dir.list()?.toSet() ?: return@withContext emptyList()

        // Deletes what an interrupted compression left, but not the file of the one running now.
        names.forEach { name ->
            val orphanOf = name.removeSuffix(M4A_IN_PROGRESS).takeIf { it != name }
            // For example "abc.m4a.new" gives orphanOf "abc" and is deleted unless "abc" is
            // compressing now; a name without the suffix gives null and is left alone.
            if (orphanOf != null && orphanOf != compressing && !File(dir, name).delete()) {
                warn("What a compression left couldn't be deleted", null)
            }
        }

        // Ids whose info can't be read are dropped from the list rather than failing it.
        recordingIdsIn(names).mapNotNull(::readInfo)
    }

    override suspend fun inventoryOf(sessionId: String): AudioFileInfo? = withContext(Dispatchers.IO) {
        readInfo(sessionId)
    }

    // Sums the WAV, m4a and index sizes of each id holding sound; ids with only a header-sized WAV
    // or no audio are left out.
    override suspend fun storedBytes(): Map<String, Long> = withContext(Dispatchers.IO) {
        val names = dir.list()?.toSet() ?: return@withContext emptyMap<String, Long>()
        recordingIdsIn(names)
            .mapNotNull { sessionId ->
                val files = files(sessionId) ?: return@mapNotNull null
                if (!holdsAudio(files)) return@mapNotNull null
                sessionId to listOf(files.wav, files.m4a, files.index).sumOf { if (it.isFile) it.length() else 0L }
            }
            .toMap()
    }

    // "abc.wav" and "abc.m4a" both yield "abc" once, while "abc.idx" and "abc.m4a.new" yield
    // nothing; the sorted set orders the ids.
    private fun recordingIdsIn(names: Set<String>): Set<String> {
        return names.mapNotNullTo(sortedSetOf<String>()) { name ->
            val sessionId = name.removeSuffix(".wav")
                .takeIf { it != name }
                ?: name.removeSuffix(".m4a").takeIf { it != name }
            sessionId?.takeIf { it.matches(SAFE_ID) }
        }
    }

    private fun readInfo(sessionId: String): AudioFileInfo? {
        val files = files(sessionId) ?: return null
        return try {
            infoOf(sessionId, files)
        } catch (e: IOException) {
            warn("The audio of a recording couldn't be read", e)
            null
        }
    }

    // Here Wav.dataBytes supplies the sound length; null or zero gives no info, as in findWav. A
    // null AAC duration leaves lastCaptureEndMs null.
    private fun infoOf(sessionId: String, files: RecordingAudioFiles): AudioFileInfo? {
        val encoding: AudioEncoding
        val durationMs: Long?
        when {
            files.wav.isFile -> {
                val length = Wav.dataBytes(files.wav)
                if (length == null || length == 0L) return null
                encoding = AudioEncoding.WAV
                durationMs = Wav.durationMs(length)
            }
            files.m4a.isFile -> {
                encoding = AudioEncoding.AAC
                durationMs = decoder.durationMs(files.m4a) // Read off the compressed file.
            }
            else -> return null
        }

        val entries = entriesOf(files)
        return AudioFileInfo(
            sessionId = sessionId,
            bytes = listOf(files.wav, files.m4a, files.index).sumOf { if (it.isFile) it.length() else 0L },
            encoding = encoding,
            lastCaptureEndMs = durationMs?.let(entries::lastCaptureEndMs),
            kept = entries.kept,
        )
    }

    // NonCancellable keeps a started compression from being cut off between encoding and the swap.
    override suspend fun compress(sessionId: String): Result<Long> = withContext(NonCancellable + Dispatchers.IO) {
        val files = files(sessionId) ?: return@withContext Result.failure(IOException("Not a recording id"))

        // One compression at a time.
        compressLock.withLock {
            // Set only while compressLock is held, so at most one id is marked at a time; the
            // finally clears it even when compressNow fails.
            compressing = sessionId
            try {
                compressNow(files).onSuccess { saved ->
                    if (saved != 0L) changes.tryEmit(Unit)
                }
            } finally {
                compressing = null
            }
        }
    }

    /**
     * Replaces the WAV of a recording that is not kept with AAC.
     *
     * Returns the bytes saved, 0 when nothing was replaced.
     */
    private suspend fun compressNow(files: RecordingAudioFiles): Result<Long> {
        if (!files.wav.isFile) return Result.success(0L) // Nothing to change.
        val out = files.m4aInProgress

        return try {
            // Checked again in replaceWav under indexLock, because the flag can change during the
            // encode.
            if (entriesOf(files).kept) return Result.success(0L) // A kept recording stays a WAV.

            // Repairs the header if needed; null when the file is not one Lansavio wrote.
            val wavBytes = Wav.repair(files.wav)
                ?: throw IOException("The audio file is not one Lansavio wrote")
            if (wavBytes == 0L) throw IOException("The audio holds no sound")
            // The whole WAV is expected to be 44 header bytes plus the sound, e.g. 1,000,000 sound
            // bytes gives 1,000,044; replaceWav compares this with the file's length to notice a
            // WAV that changed meanwhile.
            val wavAndHeaderBytes = 44 + wavBytes

            out.delete() // Removes what an earlier compression left.
            compressor.encode(
                wav = files.wav,
                dataBytes = wavBytes,
                m4a = out,
            )
            // The m4a is forced to disk before the WAV can be deleted, so a crash after the swap
            // can't leave an unwritten replacement.
            syncToDisk(out)

            val wavDurationMs = Wav.durationMs(wavBytes)
            // The compressed audio must play as long as the WAV.
            val compressedDurationMs = compressor.durationMs(out)
                ?: throw IOException("The compressed audio can't be read back")
            // The check is made by CompressedLength.matches; a mismatch is a failure, so the WAV
            // stays.
            if (!CompressedLength.matches(wavDurationMs, compressedDurationMs)) {
                throw IOException("The compressed audio plays $compressedDurationMs ms, its WAV $wavDurationMs ms")
            }

            val compressedBytes = out.length()
            // Taking indexLock here means a setKept call lands either before the kept check in
            // replaceWav or after the swap, never between them.
            val swapped = indexLock.withLock { replaceWav(files, out, wavAndHeaderBytes) }
            if (!swapped) {
                out.delete()
                return Result.success(0L)
            }

            info(
                "Compressed the audio of a recording: " +
                    "$wavDurationMs ms of WAV (${mb(wavAndHeaderBytes)} MB) as " +
                    "$compressedDurationMs ms of AAC (${mb(compressedBytes)} MB)",
            )
            // The saving is the whole WAV less the m4a, e.g. 1,000,044 − 120,000 = 880,044 bytes.
            Result.success(wavAndHeaderBytes - compressedBytes)
        } catch (e: Exception) {
            out.delete()
            warn("The audio of a recording couldn't be compressed; its WAV stays", e)
            Result.failure(e)
        }
    }

    /**
     * Puts the compressed copy in the WAV's place, unless the audio is kept by now.
     *
     * Returns false when it is kept.
     */
    private fun replaceWav(files: RecordingAudioFiles, out: File, expectedWavLength: Long): Boolean {
        // The order is check length, rename, then delete the WAV; if the WAV can't be deleted, the
        // m4a is removed again, so the recording is left as its WAV alone.
        if (entriesOf(files).kept) return false
        if (files.wav.length() != expectedWavLength) throw IOException("The WAV changed while it was compressed")
        if (!out.renameTo(files.m4a)) throw IOException("The compressed audio didn't take its place")
        if (!files.wav.delete()) {
            files.m4a.delete()
            throw IOException("The WAV of compressed audio couldn't be deleted")
        }
        return true
    }

    override fun observeChanges(): Flow<Unit> = changes.asSharedFlow()

    /** Decodes the audio into a WAV in [decodedDir], which is created and emptied first. */
    internal suspend fun decodedCopy(audio: RecordingAudio): File {
        // Only the id is validated; the audio is decoded from audio.path.
        files(audio.sessionId) ?: throw IOException("Not a recording id")
        val destination = File(decodedDir, "${audio.sessionId}.wav")
        return withContext(Dispatchers.IO) {
            try {
                decodedDir.mkdirs()
                // Emptying the directory first leaves at most one decoded copy behind.
                decodedDir.listFiles()?.forEach(File::delete)
                // The lambda reports cancellation of this withContext coroutine, so the decoder
                // can stop early.
                decoder.decode(File(audio.path), destination) { !isActive }
                destination
            } catch (e: Throwable) {
                destination.delete()
                throw e
            }
        }
    }

    private fun entriesOf(files: RecordingAudioFiles): AudioIndex.Entries =
        if (files.index.isFile) AudioIndex.parse(files.index.readText()) else NO_ENTRIES

    private fun indexBytes(files: RecordingAudioFiles): Long =
        if (files.index.isFile) files.index.length() else 0

    // Decimal megabytes with Locale.ROOT, so the separator is always a dot: 1,500,000 bytes gives
    // "1.5".
    private fun mb(bytes: Long): String = "%.1f".format(Locale.ROOT, bytes / 1_000_000.0)

    private companion object {
        const val TAG = "LansavioAudio"
        const val DIR = "audio"
        const val DECODED_DIR = "transcribe"
        // inventory treats any name with this suffix as a compression's unfinished output.
        const val M4A_IN_PROGRESS = ".m4a.new"

        val SAFE_ID = Regex("[A-Za-z0-9-]+")

        // Used wherever the index file is absent; kept is not given here.
        val NO_ENTRIES = AudioIndex.Entries(runs = emptyList(), lines = emptyMap())
    }
}
