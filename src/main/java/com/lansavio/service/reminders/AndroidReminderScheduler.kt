package com.lansavio.service.reminders

import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.usecase.reminder.ReminderEngine
import com.lansavio.domain.usecase.todo.TodoChangeLog
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Android end of [ReminderScheduler]: runs a [ReminderEngine] over the
 * platform alarm and notifications on the IO dispatcher.
 */
@Singleton
class AndroidReminderScheduler
    @Inject
    constructor(
        todoRepository: TodoRepository,
        alarm: AndroidReminderAlarm,
        private val notifications: AndroidReminderNotifications,
        changeLog: TodoChangeLog,
    ) : ReminderScheduler {
        // Built once per scheduler instance, so reschedule, markDone and snooze all drive the same
        // engine.
        private val engine =
            ReminderEngine(
                todos = todoRepository,
                alarm = alarm,
                notifications = notifications,
                log = changeLog,
                clock = System::currentTimeMillis,
            )

        override suspend fun reschedule(): Unit =
            withContext(Dispatchers.IO) {
                // Make sure the channel exists before any reminder is posted.
                notifications.createChannel()
                engine.sync()
            }

        suspend fun markDone(todoId: String): Unit =
            withContext(Dispatchers.IO) {
                engine.complete(todoId)
            }

        suspend fun snooze(todoId: String): Unit =
            withContext(Dispatchers.IO) {
                engine.snooze(todoId)
            }
    }
