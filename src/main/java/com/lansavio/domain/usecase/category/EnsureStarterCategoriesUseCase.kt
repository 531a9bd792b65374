/*
 * Creates the starter categories, keyed by fixed ids, with the given localized names through the
 * repository. When known-name sets are supplied, it reads one snapshot of all categories and makes
 * two passes over it. Any category still named like a life-log starter is switched to real-time
 * translation mode. Any starter still carrying one of its known names is renamed, but only when
 * followsLanguage approves.
 */
package com.lansavio.domain.usecase.category

import com.lansavio.domain.category.CategoryRules
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.CategoryRepository
import kotlinx.coroutines.flow.first

/**
 * 確保起始分類存在並帶上目前語系的名稱；既有分類若還停在某一組已知起始名稱，一併改名。
 */
class EnsureStarterCategoriesUseCase(
    private val categories: CategoryRepository,
) {
    suspend operator fun invoke(
        voiceNote: String,
        meeting: String,
        idea: String,
        todo: String,
        knownNames: Map<String, Set<String>> = emptyMap(),
        lifeLog: String? = null,
    ) {
        // life-log is added only when lifeLog is non-null, and buildMap keeps insertion order.
        val wanted: Map<String, String> = buildMap {
            if (lifeLog != null) put("life-log", lifeLog)
            put("voice-note", voiceNote)
            put("meeting", meeting)
            put("idea", idea)
            put("todo", todo)
        }
        categories.ensureStarterCategories(wanted)

        if (knownNames.isEmpty()) return
        // This is a single snapshot, so later upserts do not change what either loop reads.
        val current = categories.observeAll().first()

        // 名稱符合 life-log 已知起始名（不分大小寫）的分類，改用即時翻譯模式。
        val lifeLogNames = knownNames["life-log"].orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("life log") }
        // Matching ignores case, and the names are trimmed.
        current.forEach { category ->
            if (category.mode != RecordingMode.REAL_TIME_TRANSLATION && lifeLogNames.any { it.equals(category.name.trim(), ignoreCase = true) }) {
                categories.upsert(category.copy(mode = RecordingMode.REAL_TIME_TRANSLATION))
            }
        }

        for ((id, name) in wanted) {
            val category = current.firstOrNull { it.id == id } ?: continue
            // 只改「還停在某一組已知起始名」的，而且要與同列別的名字相容。
            if (followsLanguage(category.name, name, knownNames[id] ?: emptySet(), current.filterNot { it.id == id }.map { it.name })) {
                // The copy comes from the snapshot, which predates the mode loop. The mode is
                // therefore recomputed here, or this upsert would write back the old mode.
                categories.upsert(category.copy(name = name.trim(), mode = if (lifeLogNames.any { it.equals(category.name.trim(), ignoreCase = true) }) RecordingMode.REAL_TIME_TRANSLATION else category.mode))
            }
        }
    }

    companion object {
        /**
         * 目前名稱與想要的名稱不同、仍是已知起始名之一，且想要的名稱對其他分類名稱而言有效時為 true。
         */
        fun followsLanguage(
            current: String,
            wanted: String,
            known: Set<String>,
            otherNames: Collection<String>,
        ): Boolean {
            // Example: current "Idea " and wanted "Idea" trim to the same value, so the result is
            // false. Known names must match exactly after trimming, and the comparison is
            // case-sensitive.
            if (current.trim() == wanted.trim()) return false
            return known.any { it.trim() == current.trim() } &&
                CategoryRules.checkName(wanted, otherNames).isValid
        }
    }
}
