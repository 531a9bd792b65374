/*
 * A closed set of run states, so an observer's when covers every case; only Mapping carries
 * counts, current chunk out of total.
 */
package com.lansavio.domain.model

/**
 * Progress of a batch insight generation run.
 */
sealed class BatchInsightProgress {
    object Idle : BatchInsightProgress()
    data class Mapping(val currentChunk: Int, val totalChunks: Int) : BatchInsightProgress()
    object Reducing : BatchInsightProgress()
    object Complete : BatchInsightProgress()
    data class Error(val message: String) : BatchInsightProgress()
}
