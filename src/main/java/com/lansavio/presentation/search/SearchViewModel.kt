package com.lansavio.presentation.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.usecase.transcription.SearchGroup
import com.lansavio.domain.usecase.transcription.SearchGroups
import com.lansavio.domain.usecase.transcription.SearchTranscriptionsUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** What the search screen shows: the typed query and the recordings it found. */
data class SearchUiState(
    val query: String = "",
    val groups: List<SearchGroup> = emptyList(),
    /** Whether a long enough query has been searched, so an empty list means "nothing found". */
    val hasSearched: Boolean = false,
) {
    /** Something is typed, but too little to search for. */
    val tooShort: Boolean
        get() = query.isNotBlank() && query.trim().length < SearchViewModel.MIN_QUERY_CHARS
}

/** Searches the recordings' lines, notes, names and places as the query is typed. */
@HiltViewModel
class SearchViewModel @Inject constructor(
    private val searchTranscriptions: SearchTranscriptionsUseCase,
) : ViewModel() {

    private val query = MutableStateFlow("")

    /** The found recordings of the trimmed query; null while it is too short to search. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val found = query
        .map { it.trim() }
        .distinctUntilChanged()
        .flatMapLatest { term ->
            if (term.length < MIN_QUERY_CHARS) flowOf(null)
            else searchTranscriptions(term).map { SearchGroups.of(it) }
        }

    // The typed text goes straight through, so the field never waits on the search.
    val uiState: StateFlow<SearchUiState> = combine(query, found) { typed, groups ->
        SearchUiState(query = typed, groups = groups.orEmpty(), hasSearched = groups != null)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SearchUiState())

    fun onQueryChange(value: String) {
        query.value = value
    }

    fun clearQuery() {
        query.value = ""
    }

    companion object {
        const val MIN_QUERY_CHARS = 2
    }
}
