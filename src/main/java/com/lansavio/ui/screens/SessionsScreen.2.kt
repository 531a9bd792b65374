package com.lansavio.ui.screens

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.presentation.sessions.SessionsUiState
import com.lansavio.presentation.sessions.SessionsViewModel
import com.lansavio.ui.R
import com.lansavio.ui.design.NoticeState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun sessionsUiStateValue(uiState: State<SessionsUiState>): SessionsUiState {
    return uiState.value
}

private fun sheetTodoValue(sheetTodo: State<Todo?>): Todo? {
    return sheetTodo.value
}

internal fun nowValue(now: State<Long>): Long {
    return now.value as Long
}

internal fun takeNothingSaidValue(takeNothingSaid: State<(suspend () -> Boolean)?>): (suspend () -> Boolean)? {
    return takeNothingSaid.value
}

private fun showRecordAsValue(showRecordAs: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showRecordAs.value as Boolean
}

internal fun setShowRecordAs(showRecordAs: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showRecordAs.value = value
}

private fun showSuggestionsValue(showSuggestions: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showSuggestions.value as Boolean
}

internal fun setShowSuggestions(showSuggestions: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showSuggestions.value = value
}

internal fun showAllTodosValue(showAllTodos: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showAllTodos.value as Boolean
}

internal fun setShowAllTodos(showAllTodos: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showAllTodos.value = value
}

private fun openedTodoIdValue(openedTodoId: androidx.compose.runtime.MutableState<String?>): String? {
    return openedTodoId.value
}

private fun setOpenedTodoId(openedTodoId: androidx.compose.runtime.MutableState<String?>, id: String?) {
    openedTodoId.value = id
}

private fun startingValue(starting: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return starting.value as Boolean
}

private fun setStarting(starting: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    starting.value = value
}

// Returns to a live recording, or starts a new one unless a start is already pending.
private fun recordTargetChosen(recorderLive: Boolean, onReturnToRecording: () -> Unit, viewModel: SessionsViewModel, starting: androidx.compose.runtime.MutableState<Boolean>, onNavigateToRecording: (String, Boolean) -> Unit, target: RecordTarget, language: RecordingLanguage?): Unit {
    // A live recorder takes priority over the pending-start check, so returning always works even
    // while a start is pending.
    if (recorderLive) {
        onReturnToRecording()
        return
    }
    if (startingValue(starting = starting)) {
        return
    }
    setStarting(starting = starting, value = true)
    // The flag is cleared only through the last callback. Until the view model calls it, further
    // taps do nothing, so one start never launches two recordings.
    viewModel.startRecording(target, language, { newId: String -> onNavigateToRecording(newId, true) }, { setStarting(starting = starting, value = false) })
}

private fun todoCompleted(viewModel: SessionsViewModel, scope: CoroutineScope, notices: NoticeState, doneText: String, undoText: String, todo: Todo, source: TodoSource): Unit {
    viewModel.completeTodo(todo.id, source)
    // Launched in the caller's scope so the undo wait is not tied to this call.
    scope.launch {
        if (notices.show(doneText, undoText)) {
            viewModel.undoCompleteTodo(todo)
        }
    }
}

private fun recordAndHide(record: (RecordTarget, RecordingLanguage) -> Unit, showRecordAs: androidx.compose.runtime.MutableState<Boolean>, target: RecordTarget, language: RecordingLanguage): Unit {
    // The sheet is hidden before the action runs, so it is not left open when the screen is
    // returned to.
    setShowRecordAs(showRecordAs = showRecordAs, value = false)
    record.invoke(target, language)
}

private fun hideAndNavigateToCategories(onNavigateToCategories: () -> Unit, showRecordAs: androidx.compose.runtime.MutableState<Boolean>): Unit {
    setShowRecordAs(showRecordAs = showRecordAs, value = false)
    onNavigateToCategories.invoke()
}

private fun hideAndNavigateToSpeechModels(onNavigateToSpeechModels: () -> Unit, showRecordAs: androidx.compose.runtime.MutableState<Boolean>): Unit {
    setShowRecordAs(showRecordAs = showRecordAs, value = false)
    onNavigateToSpeechModels.invoke()
}

@Composable
private fun IdeasMovedNotice(notices: NoticeState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so a count already read survives recreation and is still shown.
    val movedDelegate = rememberSaveable { mutableStateOf<Int?>(null) }
    LifecycleStartEffect(Unit) {
        // Mode 0 is MODE_PRIVATE.
        val prefs = context.getSharedPreferences("startup_once", 0)
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        val taking = Ref.ObjectRef<Job?>()
        val take = { ideasMovedNoticeTake(taking = taking, scope = scope, keyguard = keyguard, context = context, movedDelegate = movedDelegate) }
        // Check again whenever the startup preferences change.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> take() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Registering does not fire for values already stored, so the first check runs by hand.
        take()
        // The stop block keeps the listener referenced for as long as it stays registered.
        // SharedPreferences holds its listeners only weakly.
        ideasMovedNoticeStopOrDispose(thisLifecycleStartEffect = this, prefs = prefs, listener = listener, taking = taking)
    }
    val moved = ideasMovedNoticeValue(movedFrame = movedDelegate)
    if (moved != null) {
        val text = pluralStringResource(R.plurals.g_ideas_moved, moved, moved)
        LaunchedEffect(moved) {
            // Wait until no other notice is shown before showing this one.
            awaitNoNotice(notices)
            // Clearing the count first lets a later, different count trigger a new effect. It also
            // drops this branch, which cancels this effect on the next recomposition.
            setIdeasMoved(movedFrame = movedDelegate, n = null)
            // The notice runs in the outer scope so it outlives the cancelled effect. UNDISPATCHED
            // starts it at once, before another notice can take the slot.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                notices.show(text)
            }
        }
    }
}

private fun ideasMovedNoticeValue(movedFrame: androidx.compose.runtime.MutableState<Int?>): Int? {
    return movedFrame.value
}

private fun setIdeasMoved(movedFrame: androidx.compose.runtime.MutableState<Int?>, n: Int?): Unit {
    movedFrame.value = n
}

// Starts a new check only when none is running.
private fun ideasMovedNoticeTake(taking: Ref.ObjectRef<Job?>, scope: CoroutineScope, keyguard: KeyguardManager?, context: android.content.Context, movedDelegate: androidx.compose.runtime.MutableState<Int?>): Unit {
    val element = taking.element
    if (element == null || !element.isActive) {
        taking.element = scope.launch {
            deliverIdeasMovedNotice(context, keyguard) { moved: Int -> setIdeasMoved(movedFrame = movedDelegate, n = moved) }
        }
    }
}

private fun ideasMovedNoticeStopOrDispose(thisLifecycleStartEffect: LifecycleStartStopEffectScope, prefs: SharedPreferences, listener: SharedPreferences.OnSharedPreferenceChangeListener, taking: Ref.ObjectRef<Job?>): LifecycleStopOrDisposeEffectResult {
    return thisLifecycleStartEffect.onStopOrDispose {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // Forgetting the job means the next start always launches a fresh check, even if the old
        // one is still running.
        taking.element = null
    }
}
