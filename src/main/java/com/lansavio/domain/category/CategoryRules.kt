/*
 * Checks names for recording categories and builds new categories at the end of the sort order.
 */
package com.lansavio.domain.category

import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode

object CategoryRules {

    const val MAX_NAME_LENGTH: Int = 24

    class NameCheck(val name: String, val problem: NameProblem?) {
        val isValid: Boolean get() = problem == null
    }

    enum class NameProblem { EMPTY, TOO_LONG, DUPLICATE }

    fun checkName(input: String, otherNames: Collection<String>): NameCheck {
        val name = input.trim()
        val problem = when {
            name.isEmpty() -> NameProblem.EMPTY
            // Length is counted in code points, so a character stored as a surrogate pair counts
            // once; an empty name reports EMPTY before any other check.
            name.codePointCount(0, name.length) > MAX_NAME_LENGTH -> NameProblem.TOO_LONG
            // Both sides are trimmed and compared without case, so "Work " clashes with "work";
            // when renaming, the category's own name must be left out of otherNames.
            otherNames.any { it.trim().equals(name, ignoreCase = true) } -> NameProblem.DUPLICATE
            else -> null
        }
        return NameCheck(name, problem)
    }

    /**
     * A null or unknown id falls back to the first category; the result is null only for an empty
     * list.
     */
    fun chosen(categories: List<RecordingCategory>, id: String?): RecordingCategory? =
        categories.firstOrNull { it.id == id } ?: categories.firstOrNull()

    /**
     * Uses one past the highest order, so orders 0 and 5 give 6, and an empty list gives 0.
     */
    fun nextSortOrder(existing: List<RecordingCategory>): Int =
        existing.maxOfOrNull { it.sortOrder }?.plus(1) ?: 0

    /**
     * Only trims the name; it does not call checkName.
     */
    fun create(
        name: String,
        mode: RecordingMode,
        existing: List<RecordingCategory>,
        id: String,
        now: Long,
    ): RecordingCategory = RecordingCategory(
        id,
        name.trim(),
        mode,
        nextSortOrder(existing),
        now,
    )
}
