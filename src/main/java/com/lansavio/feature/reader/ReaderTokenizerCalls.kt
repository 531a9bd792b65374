package com.lansavio.feature.reader

import java.io.File

/**
 * The tokenizer calls the reader adapter needs: load a model, split text into pieces, release the model.
 */
interface ReaderTokenizerCalls {
    /**
     * The model loaded here serves pieces until release.
     */
    fun load(model: File)

    fun pieces(text: String): List<String>

    fun release()
}
