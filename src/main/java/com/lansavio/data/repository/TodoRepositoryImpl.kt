package com.lansavio.data.repository

import com.lansavio.data.database.dao.TodoDao
import com.lansavio.data.database.entity.TodoEntity
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.repository.TodoRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class TodoRepositoryImpl @Inject constructor(
    private val todoDao: TodoDao,
) : TodoRepository {

    override fun observeOpen(): Flow<List<Todo>> =
        todoDao.observeByStatusDueFirst("OPEN").mapToDomain()

    override fun observeSuggested(): Flow<List<Todo>> =
        todoDao.observeByStatusNewestFirst("SUGGESTED").mapToDomain()

    override fun observeIdeas(): Flow<List<Todo>> =
        todoDao.observeByStatusNewestFirst("IDEA").mapToDomain()

    override fun observeForSession(sessionId: String): Flow<List<Todo>> =
        todoDao.observeForSession(sessionId).mapToDomain()

    override suspend fun get(id: String): Todo? = todoDao.get(id)?.toDomain()

    override suspend fun upsert(todo: Todo) {
        todoDao.upsert(todo.toEntity())
    }

    override suspend fun setStatus(id: String, status: TodoStatus, completedAt: Long?) {
        val now = System.currentTimeMillis()
        // Only finished todos carry a completion time; it defaults to now.
        val finishedAt = if (status == TodoStatus.DONE) completedAt ?: now else null
        todoDao.setStatus(
            id = id,
            status = status.name,
            completedAt = finishedAt,
            updatedAt = now,
        )
    }

    override suspend fun setRemindAt(id: String, remindAt: Long?) {
        todoDao.setRemindAt(id, remindAt, System.currentTimeMillis())
    }

    override suspend fun delete(id: String) {
        todoDao.delete(id)
    }

    override suspend fun dueReminders(atMs: Long): List<Todo> =
        todoDao.dueReminders("OPEN", atMs).map { it.toDomain() }

    override suspend fun markReminderShown(id: String, atMs: Long) {
        todoDao.markReminderShown(id, "OPEN", atMs)
    }

    override suspend fun nextReminderAfter(afterMs: Long): Todo? =
        todoDao.nextReminderAfter("OPEN", afterMs)?.toDomain()

    /**
     * distinctUntilChanged compares the mapped lists with equals, so a DAO re-emission that maps
     * to an equal list is not passed downstream.
     */
    private fun Flow<List<TodoEntity>>.mapToDomain(): Flow<List<Todo>> =
        map { entities -> entities.map { it.toDomain() } }.distinctUntilChanged()
}
