package com.lansavio.feature.stt.datasource

/** Paths of the words to listen for ([words]) and of the model's subword vocabulary that encodes them. */
data class HotwordFiles(val words: String, val vocabulary: String?)
