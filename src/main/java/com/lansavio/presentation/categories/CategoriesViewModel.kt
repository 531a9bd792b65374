/*
 * Exposes the user's recording categories as a shared flow and writes changes through the
 * repository. Add and update each read the current list once, check the name against the other
 * categories' names with CategoryRules, and end without writing when the check fails. Delete goes
 * straight to the repository. All writes run in viewModelScope.
 */
package com.lansavio.presentation.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.category.CategoryRules
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.CategoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the user's recording categories. This is CRUD of the (name, mode) pair.
 * Both mutations shape-check via the pure `CategoryRules` before persisting.
 */
@HiltViewModel
class CategoriesViewModel @Inject constructor(
    private val categoryRepository: CategoryRepository,
) : ViewModel() {

    /** The user's categories for the list; null until first loaded. */
    val categories: StateFlow<List<RecordingCategory>?> =
        categoryRepository.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun add(name: String, mode: RecordingMode) {
        viewModelScope.launch {
            // Reads a single snapshot of the list instead of collecting, so the coroutine finishes
            // after one write.
            val existing = categoryRepository.observeAll().first()
            // The checked name, not the raw input, is what gets stored.
            val check = CategoryRules.checkName(name, existing.map { it.name })
            if (!check.isValid) return@launch
            val category = CategoryRules.create(
                name = check.name,
                mode = mode,
                existing = existing,
                id = UUID.randomUUID().toString(),
                now = System.currentTimeMillis(),
            )
            categoryRepository.upsert(category)
        }
    }

    fun update(id: String, name: String, mode: RecordingMode) {
        viewModelScope.launch {
            val existing = categoryRepository.observeAll().first()
            // An unknown id ends the coroutine with no write.
            val category = existing.firstOrNull { it.id == id } ?: return@launch
            // The category's own name is left out, so keeping its current name is not checked
            // against itself.
            val siblings = existing.filterNot { it.id == id }.map { it.name }
            val check = CategoryRules.checkName(name, siblings)
            if (!check.isValid) return@launch
            // The copy keeps the id and every other field unchanged.
            categoryRepository.upsert(category.copy(name = check.name, mode = mode))
        }
    }

    fun delete(id: String) {
        viewModelScope.launch { categoryRepository.delete(id) }
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
