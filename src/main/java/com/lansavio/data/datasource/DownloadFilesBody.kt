package com.lansavio.data.datasource

import android.util.Log
import com.lansavio.data.config.PinnedModelFile
import com.lansavio.domain.model.DownloadException
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.modelfile.ModelFileState
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

/**
 * Baixa os [files] para [dir], um por um, verificando o SHA-256 de cada um
 * ao terminar. Emite o progresso agregado de todos os arquivos.
 *
 * Cada arquivo baixa para um arquivo parcial e só ganha o nome definitivo
 * depois de conferido: um download interrompido deixa a parte, que da
 * próxima vez é retomada de onde parou.
 *
 * @param kind tipo do artefato, só para identificar os logs.
 * @param label nome do artefato nos logs.
 * @param onPinned chamado com o SHA-256 calculado de cada arquivo conferido.
 */
internal suspend fun FlowCollector<ModelDownloadManager.DownloadProgress>.downloadFilesBody(
    dir: File,
    files: List<PinnedModelFile>,
    manager: ModelDownloadManager,
    kind: String,
    label: String,
    onPinned: (PinnedModelFile, String) -> Unit,
) {
    dir.mkdirs()

    // The size falls back to minBytes when the exact byte count is null.
    val totalBytes = files.sumOf { it.spec.bytes ?: it.spec.minBytes }

    // Percentual limitado a 99 até o fim de todos os arquivos.
    fun progress(done: Long, verifying: Boolean = false): ModelDownloadManager.DownloadProgress {
        // With done = 995 and totalBytes = 1000 this gives 99. The value 100 is only sent by the
        // final emit, after every file is checked.
        val percent = if (totalBytes > 0L) (done * 100 / totalBytes).toInt().coerceIn(0, 99) else 0
        return ModelDownloadManager.DownloadProgress(done, totalBytes, percent, verifying)
    }

    val toDownload = files.filterNot { file ->
        ModelFileInspector.inspect(File(dir, file.spec.name), file.spec) == ModelFileState.Intact
    }

    // Apaga o arquivo final que não está íntegro e descarta partes maiores
    // que o tamanho esperado, que não podem ser retomadas.
    toDownload.forEach { file ->
        File(dir, file.spec.name).delete()
        val part = File(dir, manager.partialName(file))
        // Parts larger than an exact expected size are deleted because they cannot be resumed.
        // With only a minimum size, a larger part may still be valid, so it is kept.
        if (file.spec.bytes?.let { part.length() > it } == true) part.delete()
    }

    // Intact files count at full size and pending files by their part length. For example, with
    // files of 100 and 50 bytes, the first intact and a 20-byte part for the second, this gives
    // 150 - 50 + 20 = 120.
    val alreadyCounted =
        totalBytes - toDownload.sumOf { it.spec.bytes ?: it.spec.minBytes } +
            toDownload.sumOf { File(dir, manager.partialName(it)).length() }
    var bytesDone = alreadyCounted
    // Limita a frequência dos eventos de progresso durante a cópia.
    val throttle = ProgressThrottle(manager.clock)
    emit(progress(bytesDone))
    throttle.told(bytesDone)

    Log.i(
        "ModelDownloadManager",
        "$kind download $label: ${toDownload.size} of ${files.size} files to fetch, ${(totalBytes - bytesDone) / 1_000_000} MB",
    )

    toDownload.forEachIndexed { index, file ->
        val expectedSize = file.spec.bytes ?: file.spec.minBytes
        val partial = File(dir, manager.partialName(file))
        var resumeFrom = partial.length()
        // Parte já completa: não baixa de novo, só confere.
        if (resumeFrom < expectedSize) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(file.url)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = manager.connectTimeoutMs
                    readTimeout = manager.readTimeoutMs
                    instanceFollowRedirects = true
                    if (resumeFrom > 0L) setRequestProperty("Range", "bytes=$resumeFrom-")
                }
                connection.connect()
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK &&
                    code != HttpURLConnection.HTTP_PARTIAL
                ) {
                    throw DownloadException(
                        DownloadFailure.SERVER,
                        "HTTP $code for ${file.spec.name}",
                    )
                }
                // Only a 206 reply means the body continues the part. A 200 reply restarts the
                // file even when a Range was sent.
                val resumed = resumeFrom > 0L && code == HttpURLConnection.HTTP_PARTIAL
                val contentLength = connection.contentLengthLong
                val expectedLength = if (resumed) expectedSize - resumeFrom else expectedSize
                // A negative contentLength means the server sent no length, so the check is
                // skipped and the size test after the copy catches any mismatch.
                val lengthWrong = if (file.spec.bytes != null) {
                    contentLength != expectedLength
                } else {
                    contentLength < expectedLength
                }
                if (contentLength >= 0L && lengthWrong) {
                    throw DownloadException(
                        DownloadFailure.NO_CONNECTION,
                        "${file.spec.name}: the answer has $contentLength bytes, not $expectedLength",
                    )
                }
                // A 200 reply to a Range request carries the whole file, so the bytes already
                // counted from the part are taken back out of the total and the part is rewritten
                // from the start. The output stream opens without append because resumed is false.
                if (resumeFrom > 0L && !resumed) {
                    // Servidor ignorou o Range e mandou o arquivo inteiro.
                    Log.w("ModelDownloadManager", "Server did not honour Range for ${file.spec.name}, restarting it")
                    bytesDone -= resumeFrom
                    resumeFrom = 0L
                }
                Log.i(
                    "ModelDownloadManager",
                    "Downloading ${file.spec.name}" + if (resumed) " from ${resumeFrom / 1_000_000} MB" else "",
                )

                connection.inputStream.use { input ->
                    FileOutputStream(partial, resumed).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            // This runs after each read, so a cancel stops the copy within one
                            // buffer and leaves a resumable part.
                            coroutineContext.ensureActive()
                            output.write(buffer, 0, read)
                            bytesDone += read

                            if (throttle.due(bytesDone)) emit(progress(bytesDone))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown unchanged so it is never turned into a
                // DownloadException. The part stays on disk for a later resume.
                throw e
            } catch (e: Exception) {
                throw DownloadException(
                    DownloadFailure.of(e),
                    "$kind download $label failed at ${file.spec.name}: ${e.message}",
                    e,
                )
            } finally {
                connection?.disconnect()
            }
        }

        val sizeWrong = if (file.spec.bytes != null) {
            partial.length() != expectedSize
        } else {
            partial.length() < expectedSize
        }
        if (sizeWrong) {
            // Tamanho diferente do esperado cai aqui antes de gastar o checksum.
            throw DownloadException(
                DownloadFailure.NO_CONNECTION,
                "${file.spec.name} ended at ${partial.length()} of $expectedSize bytes",
            )
        }

        // Sinaliza que o arquivo está sendo conferido.
        emit(progress(bytesDone, verifying = true))

        val verifyStart = manager.clock()
        val hash = manager.sha256Of(partial)
        if (hash != file.sha256) {
            // A part that fails the hash is deleted, so the next run starts this file from zero
            // instead of resuming bad bytes.
            partial.delete()
            throw DownloadException(
                DownloadFailure.OTHER,
                "${file.spec.name} has SHA-256 $hash, not ${file.sha256}",
            )
        }
        if (!partial.renameTo(File(dir, file.spec.name))) {
            // Se o rename falhar, copia e apaga a parte.
            partial.copyTo(File(dir, file.spec.name), overwrite = true)
            partial.delete()
        }
        // This runs only once the file has its final name.
        onPinned(file, hash)
        Log.i(
            "ModelDownloadManager",
            "${file.spec.name} complete and checked (${expectedSize / 1_000_000} MB), " +
                "file ${index + 1} of ${toDownload.size}, checked in ${manager.clock() - verifyStart} ms",
        )
        emit(progress(bytesDone))
        throttle.told(bytesDone)
    }
    emit(ModelDownloadManager.DownloadProgress(totalBytes, totalBytes, 100))
    Log.i("ModelDownloadManager", "$kind download $label completed")
}
