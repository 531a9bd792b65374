/*
 * Saves an edited insight by turning the task lines into a JSON array string and passing it to the
 * update use case with the trimmed title and content. On success it closes the editor; on failure
 * it logs and shows an insight error.
 */
package com.lansavio.presentation.sessiondetails

import android.util.Log
import kotlinx.coroutines.flow.update
import org.json.JSONArray

internal suspend fun SessionDetailsViewModel.saveInsightContent(
    tasksText: String,
    insightId: String,
    newTitle: String,
    patchedContent: String,
) {
    // Lines are trimmed and blank ones dropped; with none left no tasks are stored rather than "[]".
    // " a\n\n b " gives ["a","b"].
    val tasksJson = tasksText
        .lines()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .takeIf { it.isNotEmpty() }
        ?.let { lines ->
            JSONArray().apply {
                lines.forEach { task ->
                    put(task)
                }
            }.toString()
        }
    val result = updateInsightContentUseCase(
        sessionId,
        insightId,
        newTitle.trim(),
        patchedContent,
        tasksJson.orEmpty(),
    )
    if (result.isSuccess) {
        _uiState.update { it.copy(editingInsight = null) }
    }
    // Any failure is logged with the insight id, and the editor stays open.
    result.exceptionOrNull()?.let { throwable ->
        Log.e("SessionDetailsVM", "Failed to update insight $insightId: ${throwable.message}")
        _uiState.update { it.copy(error = DetailsError.Insight) }
    }
}
