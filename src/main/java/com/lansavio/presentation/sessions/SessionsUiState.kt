package com.lansavio.presentation.sessions

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.reminder.ReminderRules
import com.lansavio.presentation.firstrun.StripState

/**
 * isLoading defaults to true, so a default-built state reads as still loading.
 */
data class SessionsUiState(
    val recordings: List<SessionListItem> = emptyList(),
    val titles: Map<String, RecordingTitle> = emptyMap(),
    val finishing: Map<String, FinishingStatus> = emptyMap(),
    val openTodos: List<Todo> = emptyList(),
    val suggestions: List<Todo> = emptyList(),
    val ideas: List<Todo> = emptyList(),
    val newIdeas: Int = 0,
    val categories: List<RecordingCategory> = emptyList(),
    val target: RecordTarget = RecordTarget.VoiceNote,
    val translateTarget: String = "en",
    val language: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
    val malayalamOnPhone: Boolean = false,
    val isLoading: Boolean = true,
    val error: SessionsError? = null,
    val strip: StripState? = null,
    val asksQuiet: Boolean = false,
) {
    val hasTodoSection: Boolean
        get() = openTodos.isNotEmpty() || suggestions.isNotEmpty() || ideas.isNotEmpty()

    /**
     * Null when there are no ideas; a zero new count becomes null, so 3 ideas with newIdeas 0 give
     * IdeasRow(3, null).
     */
    val ideasRow: IdeasRow?
        get() = ideas.takeIf { it.isNotEmpty() }?.let { IdeasRow(it.size, newIdeas.takeIf { n -> n > 0 }) }

    /** True when an open todo has a reminder that has not been shown yet. */
    val hasPendingReminders: Boolean
        get() = System.currentTimeMillis().let { now ->
            openTodos.any { it.remindAt != null && !ReminderRules.isShown(it, now) }
        }

    /**
     * Ignores isLoading and error, so a loading state with no data also counts as empty.
     */
    val isEmpty: Boolean get() = recordings.isEmpty() && !hasTodoSection

    /**
     * newIdeas uses a strict comparison, so an idea created exactly at seenAt is not counted.
     */
    companion object {
        /** Counts the ideas created after [seenAt]. */
        fun newIdeas(ideas: List<Todo>, seenAt: Long): Int = ideas.count { it.createdAt > seenAt }
    }
}
