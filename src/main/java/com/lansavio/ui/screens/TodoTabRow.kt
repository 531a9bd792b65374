package com.lansavio.ui.screens

import com.lansavio.domain.model.Todo
import com.lansavio.presentation.sessiondetails.RecordingTodos

// The rows that sit between the heading row and the notes.
sealed interface TodoTabRow {
  /**
   * Keys must be unique across the list. Each heading appears at most once, so a fixed string is
   * enough.
   */
  val key: String

  data class TodoHeading(val open: Int) : TodoTabRow {
    override val key: String get() = "todo-heading"
  }

  data class OpenTodo(val todo: Todo) : TodoTabRow {
    override val key: String get() = "todo:${todo.id}"
  }

  data class Suggestions(val count: Int) : TodoTabRow {
    override val key: String get() = "todo-suggested"
  }

  data class IdeasHeading(val count: Int) : TodoTabRow {
    override val key: String get() = "ideas-heading"
  }

  data class Idea(val idea: Todo) : TodoTabRow {
    override val key: String get() = "idea:${idea.id}"
  }

  data object NotesHeading : TodoTabRow {
    override val key: String get() = "notes-heading"
  }

  companion object {
    fun of(todos: RecordingTodos): List<TodoTabRow> = buildList {
      if (todos.open.isNotEmpty() || todos.suggested.isNotEmpty()) {
        add(TodoHeading(todos.open.size))
        todos.open.forEach { add(OpenTodo(it)) }
        if (todos.suggested.isNotEmpty()) add(Suggestions(todos.suggested.size))
      }
      if (todos.ideas.isNotEmpty()) {
        add(IdeasHeading(todos.ideas.size))
        todos.ideas.forEach { add(Idea(it)) }
      }
      // No notes heading when neither tab has anything.
      if (isNotEmpty()) add(NotesHeading)
    }
  }
}
