package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.SearchResult
import com.lansavio.domain.repository.TranscriptionRepository
import kotlinx.coroutines.flow.Flow

/**
 * Searches recordings' transcriptions.
 *
 * @property repository [TranscriptionRepository] providing the search results.
 */
class SearchTranscriptionsUseCase(private val repository: TranscriptionRepository) {

    /**
     * Streams matches for [query].
     *
     * @param query Search term.
     * @return A flow emitting the current list of matching [SearchResult]s.
     */
    operator fun invoke(query: String): Flow<List<SearchResult>> {
        // The query goes through unchanged; no trimming or empty-query check happens here.
        return repository.searchTranscriptions(query)
    }
}
