/*
 * Creates the speech model's directory and, for each model file plus any vocabulary, a file of the
 * spec's pinned length. setLength grows the file without writing to it, and an ONNX file gets 0x08
 * as its first byte. A spec without bytes throws at the !!.
 */
package com.lansavio

import android.content.Context
import com.lansavio.data.config.SpeechModelSpec
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.modelfile.ModelFileFormat
import java.io.File
import java.io.RandomAccessFile

/** The speech model's files as a finished download leaves them: pinned sizes (sparse), ONNX headers. */
fun putSpeechModelInPlace(context: Context, model: SpeechModelSpec = SpeechModels.PARAKEET_V3) {
    val dir = ModelDownloadManager(context).speechModelDir(model.id).apply { mkdirs() }
    (model.files + listOfNotNull(model.vocabulary)).forEach { file ->
        RandomAccessFile(File(dir, file.spec.name), "rw").use {
            if (file.spec.format == ModelFileFormat.Onnx) it.write(0x08)
            it.setLength(file.spec.bytes!!)
        }
    }
}
