package com.lansavio.data.datasource

import android.content.Context
import android.util.Log
import com.lansavio.data.config.DefaultModelConfig
import com.lansavio.data.config.ModelConfig
import com.lansavio.data.config.PinnedModelFile
import com.lansavio.data.config.ReaderModels
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.speech.SpeechModelLoadCheck
import com.lansavio.domain.firstrun.FilesCheck
import com.lansavio.domain.model.DownloadException
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileSpec
import com.lansavio.domain.modelfile.ModelFileState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update

/**
 * Manages downloading the LLM, speech and reader models and checking their status.
 *
 * This manager handles:
 * - Downloading the models' files, with resume support
 * - Checking if models exist locally and match their pins
 */
class ModelDownloadManager(
    private val context: Context,
    // The LLM fetched when the caller doesn't name one.
    private val modelConfig: ModelConfig = DefaultModelConfig.INSTANCE,
    // Time source for the progress throttle and the verification timing.
    internal val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        private const val TAG = "ModelDownloadManager"
        private const val TIMEOUT_MS = 15_000 // 15 seconds to read
        private const val CONNECT_TIMEOUT_MS = 5_000 // 5 seconds to connect
        /**
         * 64 KiB per network read. Progress and cancellation are checked once per read.
         */
        private const val DOWNLOAD_BUFFER_BYTES = 65_536
        /**
         * 1 MiB per hash read. stop() and cancellation are checked once per read.
         */
        private const val HASH_BUFFER_BYTES = 1_048_576
    }

    private val modelsDir = File(context.getExternalFilesDir(null), "models")
    private val sttDir = File(modelsDir, "stt")
    private val readerDir = File(modelsDir, "reader")

    // Bumped whenever model files are deleted, so observers can re-read model
    // status instead of polling disk.
    private val _modelFilesChanged = MutableStateFlow(0)
    // A counter, because a StateFlow drops a value equal to the current one. Each deletion must
    // produce a new value to reach observers.
    val modelFilesChanged: StateFlow<Int> = _modelFilesChanged.asStateFlow()

    // Timeouts, in milliseconds, for the download connections.
    internal var readTimeoutMs = TIMEOUT_MS
    internal var connectTimeoutMs = CONNECT_TIMEOUT_MS

    // Guards the verified-files record and [notThePin].
    private val verifiedLock = Any()

    init {
        // Only the top directory is made here. The stt and reader folders are made when a download
        // starts.
        modelsDir.mkdirs()
    }

    // Files whose hash did not match their pin, by path, with their size and
    // modification time at that read, so an unchanged file is never read twice.
    // Kept in memory only. Guarded by [verifiedLock].
    private val notThePin = HashMap<String, Pair<Long, Long>>()

    /**
     * Gets the path to the downloaded LLM model, or null if not downloaded.
     *
     * @param filename The filename of the model to check
     * @return The absolute path to the model file, or null if not found
     */
    fun getLlmModelPath(filename: String = modelConfig.llmFilename): String? {
        val modelFile = File(modelsDir, filename)
        return if (modelFile.exists() && modelFile.length() > 0) {
            modelFile.absolutePath
        } else null
    }

    /**
     * Checks if the LLM model has been downloaded.
     *
     * @param filename The filename of the model to check
     * @return true if the model exists and is not empty
     */
    fun isLlmModelDownloaded(filename: String = modelConfig.llmFilename): Boolean {
        return getLlmModelPath(filename) != null
    }

    /** The quality levels whose model file is already on this phone. */
    fun installedLlmVariants(): Set<LlmModelVariant> =
        LlmModelVariant.entries.filterTo(mutableSetOf()) {
            isLlmModelDownloaded(modelConfigForVariant(it).llmFilename)
        }

    /**
     * Bytes already downloaded for a model, counting a part-finished file.
     *
     * A download moves its bytes as `<name>.partial` and only takes the real
     * name when it finishes, so bytes sitting under only the partial name are
     * still bytes downloaded.
     *
     * @param filename The filename of the model to check
     */
    fun llmPartialBytes(filename: String): Long {
        val partialFile = File(modelsDir, "$filename.partial")
        return if (partialFile.exists()) partialFile.length() else 0L
    }

    /** Deletes the LLM model file and its partial download. */
    fun deleteLlmModel(filename: String) {
        File(modelsDir, filename).delete()
        File(modelsDir, "$filename.partial").delete()
        // Bumped even when neither file existed.
        _modelFilesChanged.update { it + 1 }
    }

    /**
     * Downloads the LLM model with resume support.
     * Emits progress updates as bytes are downloaded.
     *
     * Supports:
     * - Resuming partial downloads
     * - File size detection via HTTP HEAD, unless [spec] pins the length
     * - Flow for progress reporting
     */
    fun downloadLlmModel(
        url: String = modelConfig.llmUrl,
        filename: String = modelConfig.llmFilename,
        spec: ModelFileSpec? = null,
    ): Flow<DownloadProgress> = flow {
        val outputFile = File(modelsDir, filename)
        val partialFile = File(modelsDir, "$filename.partial")
        // The pinned length, or null where the length isn't pinned.
        val exact = spec?.bytes

        // Check if final file already exists
        if (outputFile.exists() && (if (exact != null) outputFile.length() == exact else outputFile.length() > 100_000_000L)) { // Pinned length, or more than 100MB = likely the real model
            Log.i(TAG, "Model already exists: ${outputFile.absolutePath}")
            emit(DownloadProgress(outputFile.length(), outputFile.length(), 100))
            return@flow
        }

        // Get actual file size using HTTP HEAD request
        var totalBytes = exact ?: 0L
        // The HEAD request is only made for an unpinned length. A failed HEAD is not fatal:
        // totalBytes stays at 0 or -1 and is filled in from the GET below.
        if (exact == null) {
            Log.i(TAG, "Fetching actual file size...")
            var headConnection: HttpURLConnection? = null
            try {
                headConnection = URL(url).openConnection() as HttpURLConnection
                headConnection.requestMethod = "HEAD"
                headConnection.connectTimeout = connectTimeoutMs
                headConnection.readTimeout = readTimeoutMs
                headConnection.instanceFollowRedirects = true
                headConnection.connect()

                totalBytes = headConnection.contentLengthLong
                if (totalBytes > 0) {
                    Log.i(TAG, "LLM model size: ${totalBytes / 1_000_000}MB")
                } else {
                    Log.w(TAG, "Could not get file size from HEAD request, will try during download")
                }
            } catch (e: Exception) {
                Log.w(TAG, "HEAD request failed, will get size during download", e)
            } finally {
                headConnection?.disconnect()
            }
        }

        // A partial longer than the pinned length can't be the pinned file.
        if (exact != null && partialFile.length() > exact) partialFile.delete()
        // The whole file already, from a download that finished but was not
        // moved into place.
        if (exact != null && partialFile.length() == exact) {
            moveIntoPlace(partialFile, outputFile)
            emit(DownloadProgress(exact, exact, 100))
            return@flow
        }

        // Check for existing partial download
        var startByte = 0L
        if (partialFile.exists()) {
            startByte = partialFile.length()
            Log.i(TAG, "Found partial download: ${startByte / 1_000_000}MB, resuming...")
        }

        var connection: HttpURLConnection? = null
        try {
            Log.i(TAG, "Starting download from: $url (from byte $startByte)")

            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = true

            // Set Range header for resume
            if (startByte > 0) {
                // Asks for the rest of the file from the first byte not yet held.
                connection.setRequestProperty("Range", "bytes=$startByte-")
            }

            connection.connect()

            val responseCode = connection.responseCode

            // Response 206 = Partial Content (resume supported)
            // Response 200 = OK (start from beginning or server doesn't support resume)
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw DownloadException(
                    DownloadFailure.SERVER,
                    "Server returned error code: $responseCode",
                )
            }

            // Only a 206 answer continues the partial. A 200 to a Range request sends the whole
            // file again, so the partial is opened without append and overwritten from byte zero.
            val isResuming = startByte > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL

            // What this answer will deliver, checked before the first byte moves.
            val deliveredBytes = connection.contentLengthLong
            if (deliveredBytes >= 0 && spec != null) {
                // The answer is checked against the pin before any byte is written. For example,
                // with a pinned length of 1000 and a resume from byte 400, a 206 must carry
                // exactly 600 bytes. With no pinned length, the end it reaches must still be at
                // least minBytes. A length of -1 means the server sent none, and the check is
                // skipped.
                val delivered = exact?.let { if (isResuming) it - startByte else it }
                val end = if (isResuming) startByte + deliveredBytes else deliveredBytes
                val accepted = if (delivered != null) deliveredBytes == delivered else end >= spec.minBytes
                if (!accepted) {
                    throw DownloadException(
                        DownloadFailure.NO_CONNECTION,
                        "$filename: the answer has $deliveredBytes bytes, not ${delivered ?: "at least ${spec.minBytes}"}",
                    )
                }
            }

            // If we didn't get total size from HEAD, try to get it from Content-Length
            if (totalBytes <= 0) {
                // The partial is dropped because a 200 to a Range request restarts the file from
                // zero.
                if (startByte > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                    // Server doesn't support resume, delete partial and restart
                    Log.w(TAG, "Server doesn't support resume, restarting download")
                    partialFile.delete()
                    totalBytes = connection.contentLengthLong
                } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // Content-Range names the whole size after the "/"; otherwise
                    // Content-Length is the remaining bytes, add startByte for true total
                    val contentRange = connection.getHeaderField("Content-Range")
                    if (contentRange != null && contentRange.contains("/")) {
                        // For example, "bytes 400-999/1000" gives 1000. A total that is not a
                        // number, such as "*", falls back to the bytes already held plus this
                        // answer's length.
                        totalBytes = contentRange.substringAfterLast("/").toLongOrNull() ?: (startByte + connection.contentLengthLong)
                    } else {
                        totalBytes = startByte + connection.contentLengthLong
                    }
                } else {
                    totalBytes = connection.contentLengthLong
                }
            }

            Log.i(TAG, "Total size: ${totalBytes / 1_000_000}MB, starting from: ${startByte / 1_000_000}MB")

            val throttle = ProgressThrottle(clock)

            connection.inputStream.use { input ->
                FileOutputStream(partialFile, isResuming).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                    var bytesRead: Int
                    var downloadedBytes = if (isResuming) startByte else 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // Checked between reads. A cancelled download leaves its partial on disk,
                        // so the next call resumes from it.
                        currentCoroutineContext().ensureActive() // Respect cancellation
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        if (!throttle.due(downloadedBytes)) continue
                        val progressPercentage = when {
                            // Capped at 99 so that 100 is only ever sent after the length checks
                            // below have passed. For example, 512 MB of 1024 MB gives 50.
                            totalBytes > 0 -> (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 99)
                            else -> 0
                        }

                        emit(
                            DownloadProgress(
                                bytesDownloaded = downloadedBytes,
                                totalBytes = totalBytes,
                                percentage = progressPercentage,
                            ),
                        )
                    }
                }
            }

            // Not a byte more than the pinned length, and not a byte less than
            // it or than the minimum.
            val finished = partialFile.length()
            // A finished partial longer than the pin is deleted, because it cannot be resumed into
            // the pinned file. A short one is kept and reported as a lost connection, so a retry
            // resumes from where it ended.
            if (exact != null && finished > exact) {
                partialFile.delete()
                throw DownloadException(DownloadFailure.OTHER, "$filename came out at $finished of $exact bytes")
            }
            if ((exact != null && finished < exact) || (spec != null && finished < spec.minBytes)) {
                throw DownloadException(
                    DownloadFailure.NO_CONNECTION,
                    "$filename ended at $finished of ${exact ?: spec?.minBytes} bytes",
                )
            }

            emit(
                DownloadProgress(
                    bytesDownloaded = finished,
                    totalBytes = finished,
                    percentage = 100,
                ),
            )

            moveIntoPlace(partialFile, outputFile)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The partial is kept. The byte named in the message is where this attempt began, not
            // where it stopped.
            Log.e(TAG, "Download failed - partial file kept for resume", e)
            // Keep the partial file so the download can be resumed
            throw DownloadException(
                DownloadFailure.of(e),
                "Download failed. You can retry to resume from ${startByte / 1_000_000}MB",
                e,
            )
        } finally {
            connection?.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    // When rename fails, the file is copied over any existing target and then the partial is
    // removed.
    private fun moveIntoPlace(partialFile: File, outputFile: File) {
        // Rename partial to final file
        if (partialFile.renameTo(outputFile)) {
            Log.i(TAG, "Download completed: ${outputFile.absolutePath}")
        } else {
            // If rename fails, try copy and delete
            partialFile.copyTo(outputFile, overwrite = true)
            partialFile.delete()
            Log.i(TAG, "Download completed (via copy): ${outputFile.absolutePath}")
        }
    }

    /**
     * The directory a speech model's files live in.
     *
     * A model with an empty folder name keeps its files directly in the stt
     * directory; every other one gets its own folder.
     */
    fun speechModelDir(model: SpeechModelId = SpeechModelId.LIVE): File {
        val folder = SpeechModels.of(model).folder
        return if (folder.isEmpty()) sttDir else File(sttDir, folder)
    }

    /** Checks every file the model needs, by name — a directory with the wrong files is not downloaded. */
    fun isSttModelDownloaded(model: SpeechModelId = SpeechModelId.LIVE): Boolean {
        val dir = speechModelDir(model)
        return SpeechModels.of(model).files.all { File(dir, it.spec.name).let { f -> f.exists() && f.length() > 0 } }
    }

    /** Deletes the model's files, or its whole folder where it has one of its own. */
    fun deleteSttModel(model: SpeechModelId = SpeechModelId.LIVE) {
        val spec = SpeechModels.of(model)
        val dir = speechModelDir(model)
        // The stt directory is shared by every model with an empty folder name. Deleting the
        // directory here would take the other models' files too.
        if (spec.folder.isEmpty()) {
            // Shares models/stt/ with other models — only take files THIS model owns
            for (file in spec.files) {
                File(dir, file.spec.name).delete()
                File(dir, partialName(file)).delete()
            }
        } else {
            dir.deleteRecursively()
        }
        _modelFilesChanged.update { it + 1 }
    }

    /** Returns the model directory, or null unless every file the model needs is present. */
    fun getSttModelPath(model: SpeechModelId = SpeechModelId.LIVE): String? =
        if (isSttModelDownloaded(model)) speechModelDir(model).absolutePath else null

    /**
     * The standing of a speech model on the phone.
     *
     * Two checks stand here. [ModelFileInspector] checks the files on disk;
     * where they are intact, [SpeechModelLoadCheck] then checks that the engine
     * accepts them.
     */
    fun checkSttModel(model: SpeechModelId = SpeechModelId.LIVE): ModelFileState {
        val dir = speechModelDir(model)
        val spec = SpeechModels.of(model)
        val state = ModelFileInspector.speechModel(dir, spec.specs)
        // Missing is the ordinary not-yet-downloaded case, so it is not logged.
        if (state != ModelFileState.Intact && state != ModelFileState.Missing) {
            Log.w(TAG, "Speech model ${model.id} is $state: ${ModelFileInspector.speechModelReport(dir, spec.specs)}")
        }
        // The engine load check runs only on files that are already intact on disk.
        if (state != ModelFileState.Intact) return state

        val loadCheck = SpeechModelLoadCheck.check(dir, spec.files)
        if (loadCheck.state != ModelFileState.Intact) {
            Log.w(TAG, "Speech model ${model.id} refused, ${loadCheck.state}: ${loadCheck.reason}")
        }
        return loadCheck.state
    }

    /** Every byte on the phone this model has a claim to: finished files plus partials. */
    fun speechModelBytesOnPhone(model: SpeechModelId): Long {
        val dir = speechModelDir(model)
        return SpeechModels.of(model).files.sumOf { File(dir, it.spec.name).length() + File(dir, partialName(it)).length() }
    }

    /** The vocabulary the decoder reads, if it is on the phone intact. */
    fun speechVocabularyFile(): File? {
        val vocabulary = SpeechModels.PARAKEET_V3.vocabulary ?: return null
        val file = File(speechModelDir(SpeechModelId.PARAKEET_V3), vocabulary.spec.name)
        // Returned only when the file matches its spec on disk. A missing or damaged file gives
        // null.
        return file.takeIf { ModelFileInspector.inspect(it, vocabulary.spec) == ModelFileState.Intact }
    }

    /** Downloads the speech model's files into its directory. */
    fun downloadSttModel(model: SpeechModelId = SpeechModelId.LIVE): Flow<DownloadProgress> =
        downloadFiles(speechModelDir(model), SpeechModels.of(model).files, model.id)

    /** Downloads the decoder's vocabulary next to the weights it belongs to. */
    fun downloadSpeechVocabulary(): Flow<DownloadProgress> {
        val vocabulary = SpeechModels.of(SpeechModelId.PARAKEET_V3).vocabulary
            ?: error("Parakeet v3 has no vocabulary")
        return downloadFiles(speechModelDir(SpeechModelId.PARAKEET_V3), listOf(vocabulary), vocabulary.spec.name)
    }

    // Each reader model has its own folder under models/reader.
    fun readerModelDir(model: ReaderModelId = ReaderModelId.INT8): File = File(readerDir, model.id)

    /** Checks every file the reader model needs, by name. */
    fun isReaderModelDownloaded(model: ReaderModelId = ReaderModelId.INT8): Boolean {
        val dir = readerModelDir(model)
        // Presence and non-zero length only. Pins are checked by checkReaderModel and
        // verifyReaderModel.
        return ReaderModels.of(model).files.all { File(dir, it.spec.name).let { f -> f.exists() && f.length() > 0 } }
    }

    /** The standing of the reader model's files on the phone. */
    fun checkReaderModel(model: ReaderModelId = ReaderModelId.INT8): ModelFileState {
        val dir = readerModelDir(model)
        val specs = ReaderModels.of(model).specs
        val state = ModelFileInspector.files(dir, specs)
        if (state != ModelFileState.Intact && state != ModelFileState.Missing) {
            Log.w(TAG, "Reader ${model.id} is $state: ${ModelFileInspector.filesReport(dir, specs)}")
        }
        return state
    }

    /**
     * What is in hand for the model, against what it is pinned to, for the
     * files named in [names] or all of them.
     *
     * Runs on the IO dispatcher: it reads the files end to end. A file that is
     * not there or cannot be read gets no hash.
     */
    suspend fun hashReaderModel(
        model: ReaderModelId = ReaderModelId.INT8,
        names: Collection<String>? = null,
    ): List<PinnedFileHash> = withContext(Dispatchers.IO) {
        val dir = readerModelDir(model)
        ReaderModels.of(model).files
            .filter { names == null || it.spec.name in names }
            .map { file ->
                val local = File(dir, file.spec.name)
                // A missing or unreadable file gets a null hash and does not fail the whole list.
                val sha256 = if (local.isFile) {
                    try {
                        sha256Of(local)
                    } catch (e: IOException) {
                        null
                    }
                } else null
                PinnedFileHash(file.spec.name, sha256, file.sha256)
            }
    }

    fun readerModelBytesOnPhone(model: ReaderModelId = ReaderModelId.INT8): Long {
        val dir = readerModelDir(model)
        return ReaderModels.of(model).files.sumOf { File(dir, it.spec.name).length() + File(dir, partialName(it)).length() }
    }

    /** Removes the model's files and every partial download of them alongside. */
    fun deleteReaderModel(model: ReaderModelId = ReaderModelId.INT8) {
        // Partials live in the same folder, so they go with it.
        readerModelDir(model).deleteRecursively()
        _modelFilesChanged.update { it + 1 }
    }

    fun downloadReaderModel(model: ReaderModelId = ReaderModelId.INT8): Flow<DownloadProgress> =
        downloadReaderFiles(readerModelDir(model), ReaderModels.of(model).files, model.id)

    // Each file that matched its pin is recorded as verified.
    internal fun downloadReaderFiles(
        dir: File,
        files: List<PinnedModelFile>,
        label: String,
    ): Flow<DownloadProgress> = downloadFiles(dir, files, label, kind = "Reader") { file, sha256 ->
        synchronized(verifiedLock) { VerifiedFiles.add(dir, file, sha256) }
    }

    /** Whether every file of the reader model is intact and recorded as verified against its pin. */
    fun readerModelVerified(model: ReaderModelId = ReaderModelId.INT8): Boolean =
        filesVerified(readerModelDir(model), ReaderModels.of(model).files)

    /**
     * Reads the reader model's files not yet verified and checks their SHA-256
     * against the pins. [stop] asks it to leave off, answering NOT_NOW.
     */
    fun verifyReaderModel(
        model: ReaderModelId = ReaderModelId.INT8,
        stop: () -> Boolean = { false },
    ): FilesCheck = verifyFiles(
        readerModelDir(model),
        ReaderModels.of(model).files,
        "Reader ${model.id}",
        stop,
    )

    // Length and modification time, taken together as a cheap sign that a file has not changed.
    private fun stamp(file: File): Pair<Long, Long> = file.length() to file.lastModified()

    /** Whether [files] in [dir] are intact and all recorded as verified. */
    internal fun filesVerified(
        dir: File,
        files: List<PinnedModelFile>,
    ): Boolean = synchronized(verifiedLock) {
        val standing = ModelFileInspector.files(dir, files.map { it.spec })
        // Both checks are needed: a verified record does not prove the file on disk is still
        // intact.
        standing == ModelFileState.Intact &&
            VerifiedFiles.read(dir).let { verified -> files.all { VerifiedFiles.covers(verified, dir, it) } }
    }

    /**
     * Reads the files in [dir] not yet verified for their SHA-256, a megabyte
     * at a time, and records those that match their pins.
     */
    internal fun verifyFiles(
        dir: File,
        files: List<PinnedModelFile>,
        label: String,
        stop: () -> Boolean,
    ): FilesCheck = synchronized(verifiedLock) {
        val standing = ModelFileInspector.files(dir, files.map { it.spec })
        when (standing) {
            ModelFileState.Intact -> {
                val verified = VerifiedFiles.read(dir)
                val unread = files.filterNot { VerifiedFiles.covers(verified, dir, it) }
                // Everything is already recorded, so nothing is read.
                if (unread.isEmpty()) return FilesCheck.PASSED

                // One file at a time, with a chance to stop before each.
                val started = clock()
                for (file in unread) {
                    // Already found not to be the pinned file, and unchanged since.
                    if (notThePin[File(dir, file.spec.name).path] == stamp(File(dir, file.spec.name))) return FilesCheck.FAILED
                    if (stop()) {
                        Log.i(TAG, "$label: the check of its files waits for a recorder, ${unread.size} unread")
                        return FilesCheck.NOT_NOW
                    }
                    // An IOException fails the check. A null result means stop() was asked
                    // mid-file.
                    val sha256 = try {
                        sha256Blocking(File(dir, file.spec.name), stop)
                    } catch (e: IOException) {
                        // A file that cannot be read cannot be proven the pinned one.
                        Log.w(TAG, "$label: ${file.spec.name} could not be read for its check (${e.javaClass.simpleName})")
                        return FilesCheck.FAILED
                    } // null: stopped mid-file
                    if (sha256 == null) {
                        Log.i(TAG, "$label: the check of its files waits for a recorder, ${file.spec.name} and after it unread")
                        return FilesCheck.NOT_NOW
                    }
                    if (sha256 != file.sha256) {
                        Log.w(TAG, "$label: ${file.spec.name} is not the pinned file, its SHA-256 differs")
                        // The stamp is recorded only on a mismatch. It is kept in memory only, so
                        // after a restart the file is read once more.
                        notThePin[File(dir, file.spec.name).path] = stamp(File(dir, file.spec.name))
                        return FilesCheck.FAILED
                    }
                    // Matches are recorded one at a time. If a later file fails or the check
                    // stops, the earlier files stay verified and are not read again.
                    VerifiedFiles.add(dir, file, sha256)
                }
                Log.i(TAG, "$label: ${unread.size} of ${files.size} files found the pinned ones in ${clock() - started} ms")
                FilesCheck.PASSED
            }
            ModelFileState.Missing -> FilesCheck.FAILED
            else -> {
                // Partial or damaged files: log what is wrong with them.
                Log.w(TAG, "$label is $standing: ${ModelFileInspector.filesReport(dir, files.map { it.spec })}")
                FilesCheck.FAILED
            }
        }
    }

    /**
     * Downloads [files] into [dir] with resume support, checks each against its
     * pin and hands the ones that match to [onPinned].
     */
    internal fun downloadFiles(
        dir: File,
        files: List<PinnedModelFile>,
        label: String,
        kind: String = "Speech",
        onPinned: (PinnedModelFile, String) -> Unit = { _, _ -> },
    ): Flow<DownloadProgress> = flow {
        // The body lives in DownloadFilesBody: it skips files already intact, checks each one's
        // size before its SHA-256, and only checks a part that is already whole.
        downloadFilesBody(dir, files, this@ModelDownloadManager, kind, label, onPinned)
    }.flowOn(Dispatchers.IO)

    /** Hashes a file, blocking; null where [stop] asked it to leave off part-way. */
    private fun sha256Blocking(
        file: File,
        stop: () -> Boolean,
    ): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(HASH_BUFFER_BYTES)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                // stop is asked after each megabyte is read and before it is hashed. Stopping
                // discards the partial digest, so the next check starts that file from the
                // beginning.
                if (stop()) return null
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Gives 64 lowercase hex characters. The pins are compared by exact string equality, so a
        // pin written in another case never matches.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal suspend fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(HASH_BUFFER_BYTES)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                // Lets a cancelled download stop hashing within one megabyte.
                currentCoroutineContext().ensureActive()
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun partialName(file: PinnedModelFile) = "${file.spec.name}.partial"

    data class DownloadProgress(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val percentage: Int,
        /** True while downloaded bytes are being checked against their pin rather than still moving. */
        val verifying: Boolean = false,
    )
}
