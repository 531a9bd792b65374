package com.lansavio.ui.screens

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TranscriptionSegment

/**
 * Колбэки действий экрана деталей.
 */
class DetailsActions(
    val onRename: () -> Unit,
    val onEditSegment: (TranscriptionSegment) -> Unit,
    val onEditInsight: (LlmInsight) -> Unit,
    val onWriteNotes: () -> Unit,
    val onCancelRewrite: () -> Unit,
    val onGetModel: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onDelete: () -> Unit,
    val onCancelTranscription: () -> Unit,
    val onOpenPlace: () -> Unit,
    val onSkipTranscript: () -> Unit,
    val onOpenTodo: (Todo) -> Unit,
    val onCompleteTodo: (Todo) -> Unit,
    val onShowSuggestions: () -> Unit,
    val onOpenIdeas: () -> Unit,
    val onCancelTodoSearch: () -> Unit,
)
