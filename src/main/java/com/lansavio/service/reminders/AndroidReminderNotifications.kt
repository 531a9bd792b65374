package com.lansavio.service.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoKind
import com.lansavio.domain.usecase.reminder.ReminderNotifications
import com.lansavio.ui.MainActivity
import com.lansavio.ui.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts reminders to the `reminders` channel.
 *
 *  - one notification per todo: the todo id is its tag and the notification id
 *    is fixed, so each todo is shown or dismissed on its own, and posting the
 *    same todo again replaces its notification instead of adding a second one
 *  - `IMPORTANCE_HIGH`, since a reminder is time-sensitive
 *  - the notification's `when` is the reminder time
 */
@Singleton
class AndroidReminderNotifications
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) : ReminderNotifications {
        private val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!

        // Public so the scheduler can create the channel before any reminder is posted.
        fun createChannel() {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.g_reminders_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = context.getString(R.string.g_reminders_channel_description)
                }
            manager.createNotificationChannel(channel)
        }

        override fun show(todo: Todo): Boolean {
            // Idempotent; makes sure the channel exists before posting.
            createChannel()

            // Returns false and posts nothing while notifications are off.
            if (!manager.areNotificationsEnabled()) {
                Log.w(TAG, "Notifications are off, so a reminder waits to be shown")
                return false
            }

            manager.notify(todo.id, NOTIFICATION_ID, build(todo))
            return true
        }

        override fun dismiss(todoId: String) {
            manager.cancel(todoId, NOTIFICATION_ID)
        }

        override fun showing(): Set<String> =
            manager
                .activeNotifications
                .filter { it.id == NOTIFICATION_ID }
                .mapNotNullTo(HashSet()) { it.tag }

        private fun build(todo: Todo): Notification {
            val title = title(todo)
            return NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_reminder)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                // Only used before Android 8; from then on the channel's importance decides
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(todo.remindAt ?: System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(openIntent(todo.id))
                .setAutoCancel(true)
                // a reminder posted again must not alert a second time
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(todo.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(todo.text))
                .addAction(
                    R.drawable.ic_reminder_done,
                    context.getString(R.string.g_reminder_action_done),
                    actionIntent("com.lansavio.action.REMINDER_DONE", todo.id),
                ).addAction(
                    R.drawable.ic_reminder_snooze,
                    context.getString(R.string.g_reminder_action_snooze, 10),
                    actionIntent("com.lansavio.action.REMINDER_SNOOZE", todo.id),
                ).build()
        }

        /**
         * The notification's title: the due or start time when the todo has one,
         * otherwise a plain reminder title.
         */
        private fun title(todo: Todo): String {
            // Without a due time the title carries no time at all; remindAt plays no part here.
            val primary = todo.dueAt ?: return context.getString(R.string.g_reminder_title)

            val flags =
                if (!todo.dueHasTime) {
                    DATE_FLAGS
                } else if (DateUtils.isToday(primary)) {
                    DateUtils.FORMAT_SHOW_TIME
                } else {
                    DateUtils.FORMAT_SHOW_TIME or DATE_FLAGS
                }

            val time = DateUtils.formatDateTime(context, primary, flags)
            val template =
                if (todo.kind == TodoKind.APPOINTMENT) {
                    R.string.g_reminder_title_starts
                } else {
                    R.string.g_reminder_title_due
                }

            return context.getString(template, time)
        }

        /**
         * Opens the app the way its launcher icon does, with the todo id as an extra.
         */
        private fun openIntent(todoId: String): PendingIntent {
            val intent =
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(context, MainActivity::class.java)
                    .putExtra(EXTRA_TODO_ID, todoId)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )

            return PendingIntent.getActivity(
                context,
                todoId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun actionIntent(
            action: String,
            todoId: String,
        ): PendingIntent {
            val intent =
                Intent(context, ReminderReceiver::class.java)
                    .setAction(action)
                    // what distinguishes this button's PendingIntent, since extras
                    // play no part in one's identity
                    .setIdentifier(todoId)
                    .putExtra(EXTRA_TODO_ID, todoId)

            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        companion object {
            const val CHANNEL_ID = "reminders"

            const val EXTRA_TODO_ID = "com.lansavio.extra.TODO_ID"

            private const val TAG = "ReminderNotifications"

            /** One notification per todo, so one id, told apart by the todo tag. */
            private const val NOTIFICATION_ID = 2001

            /** Short date with weekday, all a notification line has room for. */
            private const val DATE_FLAGS =
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL
        }
    }
