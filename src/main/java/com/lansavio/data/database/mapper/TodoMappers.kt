package com.lansavio.data.database.mapper

import com.lansavio.data.database.entity.CategoryEntity
import com.lansavio.data.database.entity.TodoEntity
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCapture
import com.lansavio.domain.model.TodoCertainty
import com.lansavio.domain.model.TodoKind
import com.lansavio.domain.model.TodoStatus

fun TodoEntity.toDomain(): Todo = Todo(
    id = id,
    sessionId = sessionId,
    text = text,
    kind = kind.toEnumOr(TodoKind.TASK),
    status = status.toEnumOr(TodoStatus.OPEN),
    certainty = certainty.toEnumOr(TodoCertainty.CONFIRMED),
    capture = capture.toEnumOr(TodoCapture.EXPLICIT),
    dueAt = dueAt,
    dueHasTime = dueHasTime,
    timePhrase = timePhrase,
    remindAt = remindAt,
    reminderShownAt = reminderShownAt,
    sourceSegmentIds = parseStringList(sourceSegmentIds),
    createdAt = createdAt,
    updatedAt = updatedAt,
    completedAt = completedAt,
)

/**
 * Enum names are written exactly, so renaming an enum constant makes rows saved under the old name
 * fall back to defaults on the next read.
 */
fun Todo.toEntity(): TodoEntity = TodoEntity(
    id = id,
    sessionId = sessionId,
    text = text,
    kind = kind.name,
    status = status.name,
    certainty = certainty.name,
    capture = capture.name,
    dueAt = dueAt,
    dueHasTime = dueHasTime,
    timePhrase = timePhrase,
    remindAt = remindAt,
    reminderShownAt = reminderShownAt,
    sourceSegmentIds = serializeStringList(sourceSegmentIds),
    createdAt = createdAt,
    updatedAt = updatedAt,
    completedAt = completedAt,
)

/**
 * An unknown stored name degrades to the given default instead of crashing the read.
 */
private inline fun <reified E : Enum<E>> String.toEnumOr(default: E): E =
    enumValues<E>().firstOrNull { it.name == this } ?: default

/**
 * The match is case-sensitive, so a mode stored in a different case also falls back to
 * SIMPLE_LISTENING.
 */
fun CategoryEntity.toDomain(): RecordingCategory = RecordingCategory(
    id = id,
    name = name,
    mode = RecordingMode.entries.firstOrNull { it.name == mode }
        ?: RecordingMode.SIMPLE_LISTENING,
    sortOrder = sortOrder,
    createdAt = createdAt,
)

fun RecordingCategory.toEntity(): CategoryEntity = CategoryEntity(
    id = id,
    name = name,
    mode = mode.name,
    sortOrder = sortOrder,
    createdAt = createdAt,
)
