package com.lansavio.ui.components

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.usecase.todo.TodoEdit
import com.lansavio.domain.usecase.todo.TodoReminderTime
import com.lansavio.ui.R
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.FormField
import com.lansavio.ui.design.FormSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.SegmentedChoice
import com.lansavio.ui.design.clockTime
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Screen height in dp below which the time sheet replaces the clock dial with typed hour and
 * minute fields.
 */
private const val COMPACT_SCREEN_DP = 560

/**
 * Hour the time picker opens on when no time is set yet, so it starts at 9:00.
 */
private const val DEFAULT_PICKER_HOUR = 9

/**
 * Removes horizontal padding so the quiet pills in the bottom row sit flush like plain text links.
 */
private val FlushPill = PaddingValues(horizontal = 0.dp)

/**
 * Edita um lembrete: o texto e o *quando*. Selos `Hoje`/`Amanhã` aceleram o comum;
 * `Escolher data` abre o calendário.
 *
 * O horário só aparece quando há uma data.
 *
 * [sourceTitle] não nulo mostra um selo `De <fonte>` que abre o conteúdo de origem.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun TodoSheet(
    todo: Todo,
    sourceTitle: String?,
    onOpenSource: () -> Unit,
    onSave: (text: String, due: LocalDate?, time: LocalTime?) -> Unit,
    onComplete: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    /** Move o lembrete para as Ideias; null oculta o botão. */
    onMoveToIdeas: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The first locale of the configuration formats the weekday label shown in the segment for a
    // custom date.
    val locale = LocalConfiguration.current.locales[0]
    // The system zone is read once for the life of this composition and is used for every date and
    // instant conversion below.
    val zone = remember { ZoneId.systemDefault() }
    // Congelado na abertura: definir "Amanhã" na virada da meia-noite não pode escorregar
    // para o dia seguinte no meio da edição.
    val now = remember(todo.id) { System.currentTimeMillis() }
    val today = remember(todo.id) { LocalDate.now(zone) }

    val start = remember(todo.id) { TodoEdit.dueOf(todo, zone) }
    var text by rememberSaveable(todo.id) { mutableStateOf(todo.text) }
    // An epoch day is a saveable Long, so the draft survives recreation; null means no due date.
    var epochDay by rememberSaveable(todo.id) { mutableStateOf(start.date?.toEpochDay()) }
    // A time of 14:30 is stored as 14 * 60 + 30 = 870, and null means no time.
    var minuteOfDay by rememberSaveable(todo.id) {
        mutableStateOf(start.time?.let { it.hour * 60 + it.minute })
    }
    var pickingDate by rememberSaveable { mutableStateOf(false) }
    var pickingTime by rememberSaveable { mutableStateOf(false) }
    var confirmingDelete by rememberSaveable { mutableStateOf(false) }

    val date = epochDay?.let(LocalDate::ofEpochDay)
    // Reverses the encoding: 870 / 60 = 14 and 870 % 60 = 30, giving 14:30.
    val time = minuteOfDay?.let { LocalTime.of(it / 60, it % 60) }

    // Momento do lembrete para a data e o horário escolhidos, mostrado no rodapé.
    val reminderAt = remember(date, time) {
        TodoEdit.edited(todo, todo.text, date, time, now, zone).remindAt
    }

    // On confirm the current draft goes to onSave; the button stays disabled while the text is
    // empty or only whitespace.
    FormSheet(
        title = stringResource(R.string.g_todo_sheet_title),
        confirmLabel = stringResource(R.string.g_todo_save),
        onConfirm = { onSave(text, date, time) },
        onDismiss = onDismiss,
        confirmEnabled = text.isNotBlank(),
    ) {
        Spacer(Modifier.height(GrilleSpace.m))
        GrilleTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = stringResource(R.string.g_todo_text_hint),
            imeAction = ImeAction.Done,
        )

        Spacer(Modifier.height(GrilleSpace.m))
        // Mark done calls onComplete directly and does not pass through onSave, so draft edits are
        // not handed on by this button.
        PillButton(
            text = stringResource(R.string.g_todo_mark_done),
            onClick = onComplete,
            kind = PillKind.Outline,
            icon = GrilleIcons.check,
            contentPadding = PaddingValues(start = GrilleSpace.m, end = 12.dp),
        )

        // This pill appears only when sourceTitle is non-null, and the title is inserted into the
        // label's format string.
        if (sourceTitle != null) {
            Spacer(Modifier.height(GrilleSpace.m))
            PillButton(
                text = stringResource(R.string.g_todo_from, sourceTitle),
                onClick = onOpenSource,
                kind = PillKind.Outline,
                icon = GrilleIcons.forward,
                contentPadding = PaddingValues(start = GrilleSpace.m, end = 12.dp),
            )
        }

        FormField(stringResource(R.string.g_todo_field_due)) {
            // Maps the draft date to a segment index: 0 for none, 1 for today, 2 for the day after
            // today, and 3 for any other date. For example, a date five days ahead gives 3.
            val choice = when {
                date == null -> 0
                date == today -> 1
                date == today.plusDays(1) -> 2
                else -> 3
            }
            // The order of these labels must match the indices above, because SegmentedChoice
            // reports only the position that was tapped.
            val options = listOf(
                stringResource(R.string.g_todo_due_none),
                stringResource(R.string.g_todo_today),
                stringResource(R.string.g_todo_tomorrow),
                // Uma data fora de hoje/amanhã aparece no próprio selo; o ano só quando
                // difere do atual.
                if (choice == 3 && date != null) {
                    weekdayDateText(date, withYear = date.year != today.year, locale)
                } else {
                    stringResource(R.string.g_todo_due_pick)
                },
            )
            // Choosing none clears the time along with the date, so a time never stays without a
            // day. Today and Tomorrow keep any time already chosen. Tapping index 3, even when it
            // is already selected, opens the date picker instead of setting a date.
            SegmentedChoice(
                options = options,
                selected = choice,
                onSelect = {
                    when (it) {
                        0 -> {
                            epochDay = null
                            minuteOfDay = null
                        }
                        1 -> epochDay = today.toEpochDay()
                        2 -> epochDay = today.plusDays(1).toEpochDay()
                        else -> pickingDate = true
                    }
                },
            )
        }

        // Sem dia não há horário.
        if (date != null) {
            // When a time is set, the second segment shows it formatted through clockTime from the
            // instant built from the date, time and zone. Tapping that segment again reopens the
            // picker so the time can be changed.
            FormField(stringResource(R.string.g_todo_field_time)) {
                SegmentedChoice(
                    options = listOf(
                        stringResource(R.string.g_todo_time_none),
                        time?.let { clockTime(context, TodoReminderTime.dueAt(date, it, zone)) }
                            ?: stringResource(R.string.g_todo_time_pick),
                    ),
                    selected = if (time == null) 0 else 1,
                    onSelect = {
                        when (it) {
                            0 -> minuteOfDay = null
                            else -> pickingTime = true
                        }
                    },
                )
            }
        }

        // Mostra quando o lembrete vai disparar, se ainda estiver no futuro.
        if (reminderAt != null && reminderAt > now) {
            Spacer(Modifier.height(GrilleSpace.m))
            Text(
                text = stringResource(
                    R.string.g_todo_reminder_at,
                    clockTime(context, reminderAt),
                ),
                color = Grille.colors.ash,
                style = Grille.type.caption,
            )
        }

        Spacer(Modifier.height(GrilleSpace.l))
        // FlowRow wraps these pills onto another line when they do not fit the width side by side.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(GrilleSpace.l)) {
            // Move to Ideas needs both a callback and a status that movesToIdeas accepts, which
            // means OPEN or SUGGESTED.
            if (onMoveToIdeas != null && movesToIdeas(todo.status)) {
                PillButton(
                    text = stringResource(R.string.g_todo_move_to_ideas),
                    onClick = onMoveToIdeas,
                    kind = PillKind.Quiet,
                    contentPadding = FlushPill,
                )
            }
            // Delete only raises the confirmation flag; onDelete itself runs from ConfirmSheet.
            PillButton(
                text = stringResource(R.string.g_todo_delete),
                onClick = { confirmingDelete = true },
                kind = PillKind.Quiet,
                contentPadding = FlushPill,
            )
        }
    }

    if (pickingDate) {
        // Opens on the draft date, or on today when there is none, with today as the earliest
        // selectable day. A pick replaces only the date and leaves minuteOfDay untouched.
        DatePickerSheet(
            initial = date ?: today,
            firstDay = today,
            onPick = {
                epochDay = it.toEpochDay()
                pickingDate = false
            },
            onDismiss = { pickingDate = false },
        )
    }
    if (pickingTime) {
        // A pick is stored with the same encoding as above; 09:15 becomes 555.
        TimePickerSheet(
            initial = time ?: LocalTime.of(DEFAULT_PICKER_HOUR, 0),
            onPick = {
                minuteOfDay = it.hour * 60 + it.minute
                pickingTime = false
            },
            onDismiss = { pickingTime = false },
        )
    }
    if (confirmingDelete) {
        // Dismiss clears the flag, while confirm hands control to onDelete without clearing it
        // here.
        ConfirmSheet(
            title = stringResource(R.string.g_todo_delete_title),
            stringResource(R.string.g_todo_delete_body),
            confirmLabel = stringResource(R.string.g_todo_delete),
            onConfirm = onDelete,
            onDismiss = { confirmingDelete = false },
        )
    }
}

/**
 * Se o lembrete pode ser movido para as **Ideias**: só os abertos e os sugeridos.
 */
fun movesToIdeas(status: TodoStatus): Boolean =
    status == TodoStatus.OPEN || status == TodoStatus.SUGGESTED

/** Folha com o `DatePicker` do Material; dias antes de [firstDay] não são selecionáveis. */
@Suppress("DEPRECATION")
@Composable
private fun DatePickerSheet(
    initial: LocalDate,
    firstDay: LocalDate,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker reports each candidate day as a UTC midnight in milliseconds. Comparing it with
    // firstDay's UTC midnight enables exactly firstDay and the days after it. The object is
    // rebuilt only when firstDay changes.
    val selectable = remember(firstDay) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                utcTimeMillis >= utcMidnight(firstDay)
        }
    }
    val state = rememberDatePickerState(
        initialSelectedDateMillis = utcMidnight(initial),
        selectableDates = selectable,
    )
    // Confirm is disabled while nothing is selected, and the let skips onPick if the selection is
    // null when confirm runs.
    FormSheet(
        title = stringResource(R.string.g_todo_date_title),
        confirmLabel = stringResource(R.string.g_ok),
        onConfirm = {
            state.selectedDateMillis?.let { millis ->
                // O picker trabalha em meia-noite UTC; lê-la de volta no mesmo fuso é o que
                // evita perder um dia ao cruzar uma fronteira.
                onPick(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
            }
        },
        onDismiss = onDismiss,
        confirmEnabled = state.selectedDateMillis != null,
    ) {
        Spacer(Modifier.height(GrilleSpace.s))
        DatePicker(
            state = state,
            colors = DatePickerDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/**
 * Picker de relógio. Segue o formato 12h/24h definido nas configurações do sistema.
 */
@Composable
private fun TimePickerSheet(
    initial: LocalTime,
    onPick: (LocalTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // Whether the picker shows 12-hour or 24-hour time comes from the system setting read through
    // the current context.
    val state = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = DateFormat.is24HourFormat(LocalContext.current),
    )
    // Both the typed input and the dial use the same colors and the same state, so the chosen hour
    // and minute carry over if the layout switches between them.
    val colors = timePickerColors()
    FormSheet(
        title = stringResource(R.string.g_todo_time_title),
        confirmLabel = stringResource(R.string.g_ok),
        onConfirm = { onPick(LocalTime.of(state.hour, state.minute)) },
        onDismiss = onDismiss,
    ) {
        Spacer(Modifier.height(GrilleSpace.m))
        // O mostrador do relógio é alto; em telas mais baixas que COMPACT_SCREEN_DP usa-se
        // a entrada digitada, que cabe no mesmo espaço.
        if (LocalConfiguration.current.screenHeightDp < COMPACT_SCREEN_DP) {
            TimeInput(state = state, modifier = Modifier.align(Alignment.CenterHorizontally), colors = colors)
        } else {
            TimePicker(state = state, modifier = Modifier.align(Alignment.CenterHorizontally), colors = colors)
        }
    }
}

/**
 * Maps the Grille palette onto the picker's slots. Selected parts are filled with ink and carry
 * void content, unselected parts use unlit or transparent with ink content, and the container is
 * transparent so the sheet's background shows through.
 */
@Composable
private fun timePickerColors(): TimePickerColors {
    val c = Grille.colors
    return TimePickerDefaults.colors(
        clockDialColor = c.unlit,
        clockDialSelectedContentColor = c.void,
        clockDialUnselectedContentColor = c.ink,
        selectorColor = c.ink,
        containerColor = Color.Transparent,
        periodSelectorBorderColor = c.ash,
        periodSelectorSelectedContainerColor = c.ink,
        periodSelectorUnselectedContainerColor = Color.Transparent,
        periodSelectorSelectedContentColor = c.void,
        periodSelectorUnselectedContentColor = c.ink,
        timeSelectorSelectedContainerColor = c.ink,
        timeSelectorUnselectedContainerColor = c.unlit,
        timeSelectorSelectedContentColor = c.void,
        timeSelectorUnselectedContentColor = c.ink,
    )
}

/**
 * Meia-noite UTC, como o `DatePicker` mede o dia. Para a fronteira mínima, usa-se o dia
 * local que comparamos, porque essa fronteira é sobre *o dia do celular*, não um instante absoluto.
 */
private fun utcMidnight(date: LocalDate): Long =
    date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
