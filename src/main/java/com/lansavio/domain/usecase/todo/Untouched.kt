package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo

/** [Todo.isUntouched] in call form: the to-do was not changed since it was found. */
fun isUntouched(todo: Todo): Boolean = todo.isUntouched
