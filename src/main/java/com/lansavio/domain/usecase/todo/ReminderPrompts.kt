package com.lansavio.domain.usecase.todo

/**
 * Whether reminders need notifications the person has not turned on, and if so
 * whether to ask for them or only say they are off.
 */
object ReminderPrompts {
    /**
     * [ReminderPrompt.None] without reminders or with notifications on,
     * [ReminderPrompt.Ask] if asking is possible and has not happened yet,
     * [ReminderPrompt.TurnedOff] otherwise.
     */
    fun decide(
        hasReminders: Boolean,
        notificationsOn: Boolean,
        canAsk: Boolean,
        alreadyAsked: Boolean,
    ) = when {
        // This is checked first: with no reminders, or with notifications already on, nothing is
        // shown.
        !hasReminders || notificationsOn -> ReminderPrompt.None
        // The person is asked at most once; after that, or when asking is not possible, the result
        // is TurnedOff.
        canAsk && !alreadyAsked -> ReminderPrompt.Ask
        else -> ReminderPrompt.TurnedOff
    }
}
