/*
 * Exposes four reader-model queries, each keyed by ReaderModelId: the model's folder, its size on
 * the phone, a progress flow for fetching it, and its file hashes. Callers depend on this narrow
 * interface rather than the whole manager.
 */
package com.lansavio.ui.debug

import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.datasource.PinnedFileHash
import com.lansavio.domain.model.ReaderModelId
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * The four reader-model calls of `ModelDownloadManager`, as an interface rather than a class.
 * [of] wraps a real manager and forwards every call to it.
 */
internal interface ReaderDownloads {
    fun readerModelDir(model: ReaderModelId): File

    fun readerModelBytesOnPhone(model: ReaderModelId): Long

    /**
     * The manager's flow is returned unchanged, so when the download work runs is up to that flow.
     */
    fun downloadReaderModel(model: ReaderModelId): Flow<ModelDownloadManager.DownloadProgress>

    suspend fun hashReaderModel(model: ReaderModelId): List<PinnedFileHash>

    companion object {
        // Each call builds a new stateless forwarder that holds only the manager reference.
        fun of(manager: ModelDownloadManager): ReaderDownloads = object : ReaderDownloads {
            override fun readerModelDir(model: ReaderModelId): File = manager.readerModelDir(model)

            override fun readerModelBytesOnPhone(model: ReaderModelId): Long =
                manager.readerModelBytesOnPhone(model)

            // The return type is inferred from the manager's method and must stay compatible with
            // the interface, or the override fails to compile.
            override fun downloadReaderModel(model: ReaderModelId) =
                manager.downloadReaderModel(model)

            override suspend fun hashReaderModel(model: ReaderModelId) =
                manager.hashReaderModel(model)
        }
    }
}
