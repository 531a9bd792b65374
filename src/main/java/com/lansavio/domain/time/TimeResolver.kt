package com.lansavio.domain.time

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs

internal class TimeResolver(anchor: ZonedDateTime, private val policy: TimePolicy) {

    private val zone: ZoneId = anchor.zone
    /**
     * Seconds are dropped so that a time said for the current minute is not before now. For
     * example, an anchor of 10:30:45 gives a now of 10:30, and "10:30" stays today.
     */
    private val now: ZonedDateTime = anchor.truncatedTo(ChronoUnit.MINUTES)
    private val today: LocalDate = now.toLocalDate()
    /**
     * The clamp keeps LocalTime.of from throwing on a policy hour outside 0-23.
     */
    private val dateOnlyTime: LocalTime = LocalTime.of(policy.dateOnlyHour.coerceIn(0, 23), 0)

    fun resolve(e: Expression, context: Resolution? = null): Resolution? {
        // Factors multiply freely, and the 0.05-1.0 clamp is applied only when a Resolution is
        // built.
        var confidence = 0.9f
        for (factor in e.factors) confidence *= factor

        // An offset from now ignores every other piece, and a missing minute count means now
        // itself.
        e.timeOffset?.let { offset ->
            val at = now.plusMinutes(offset.minutes ?: 0L)
            return Resolution(at, true, confidence.clamp(), null, null, TimePrecision.EXACT)
        }

        var day: LocalDate? = null
        var candidates: DayRange? = null

        e.date?.let { date ->
            val (resolved, factor) = calendarDate(date, e.weekday?.day) ?: return null
            confidence *= factor
            val start = date.firstDay?.let { firstDayOf(resolved, it) }
            if (start == null) day = resolved else candidates = clip(DayRange(start, resolved)).also { day = it.likely }
        }
        val relativeDay = e.relativeDay
        relativeDay?.let { rel ->
            val resolved = today.plusDays(rel.days.toLong())
            if (day == null) {
                day = resolved
                // Just after midnight, "tomorrow" is ambiguous.
                if (rel.isTomorrow && now.hour < 4) confidence *= 0.7f
            } else if (day != resolved) {
                // The explicit date wins, but the disagreement halves confidence.
                confidence *= 0.5f
            }
        }
        val dayOffset = e.dayOffset
        var offsetApplied = false
        e.weekday?.let { wd ->
            if (day == null && dayOffset != null && wd.modifier == WeekdayModifier.NONE && wd.weeks == null) {
                // The weekday in the week that the offset lands in.
                day = mondayOf(shift(today, dayOffset)).plusDays(wd.day.value - 1L)
                // This keeps the offset from being applied a second time below.
                offsetApplied = true
            } else if (day == null) {
                val (resolved, factor) = weekdayDate(wd, e.week)
                day = resolved
                confidence *= factor
            } else if (day!!.dayOfWeek != wd.day) confidence *= 0.5f
        }
        if (day == null) {
            // Only one range piece is used, in the order week, then weekend, then month.
            val range = when {
                e.week != null -> weekDays(e.week!!)
                e.weekend != null -> {
                    val (range, factor) = weekendDays(e.weekend!!)
                    confidence *= factor
                    range
                }
                e.month != null -> monthDays(e.month!!)
                else -> null
            }
            if (range != null) {
                candidates = clip(range)
                day = candidates!!.likely
            }
        }
        // The offset applies to the single day, not to the candidate range. Without a day, it
        // counts from today.
        if (dayOffset != null && !offsetApplied) day = shift(day ?: today, dayOffset)

        // This is captured before borrowing from context, so a Resolution reports only a day said
        // in this expression.
        val explicitDay = day
        var part = e.part
        var candidatesOfDay = candidates

        // Without a day of its own, the expression borrows the day last spoken about.
        if (day == null && context?.saidDay != null) {
            day = context.saidDay
            confidence *= 0.85f
            context.saidDays?.let { candidatesOfDay = it; confidence *= 0.55f }
            if (part == null) part = context.part
        }

        // Before dawn, "today" still means the night that is running.
        val atNight = now.hour < 5 && relativeDay?.days == 0 && explicitDay == today

        e.clock?.let { clock ->
            val until = clock.until
            if (until == null) {
                val (reading, readFactor) = readings(clock.clock, part)
                confidence *= readFactor
                // This checks the expression's own range, not a borrowed one, because that one was
                // already discounted on borrowing.
                if (candidates != null) confidence *= 0.55f
                val at = when {
                    candidatesOfDay != null -> onDays(candidatesOfDay!!, reading)
                    day != null -> onDay(day!!, reading, atNight)
                    else -> nextOccurrence(reading.map { it.time })
                        .also { (_, assumed) ->
                            if (assumed && reading.none { it.nextDay }) confidence *= 0.85f }
                        .first
                }
                // Only this expression's own range is passed on as saidDays, never a borrowed one.
                return Resolution(at, true, confidence.clamp(), explicitDay, part, TimePrecision.EXACT, saidDays = candidates)
            }

            spanReadings(clock.clock, until, part)?.let { (options, spanFactor) ->
                confidence *= spanFactor
                if (candidates != null) confidence *= 0.55f
                val (start, end) = when {
                    candidatesOfDay != null -> spanOnDays(candidatesOfDay!!, options)
                    day != null -> spanOnDay(day!!, options, atNight)
                    else -> nextSpan(options).let { (both, assumed) -> if (assumed) confidence *= 0.85f; both }
                }
                return Resolution(start, true, confidence.clamp(), explicitDay, part, TimePrecision.EXACT, end, candidates)
            }

            // An unreadable span with neither a day nor a part of day says nothing.
            if (explicitDay == null && e.part == null) return null
        }
        candidates?.let { range ->
            confidence *= 0.55f
            // Start, end and first day of the range all sit at dateOnlyTime, with the likely day
            // as the start.
            return Resolution(ZonedDateTime.of(range.likely, dateOnlyTime, zone), false, confidence.clamp(), explicitDay, part, TimePrecision.DAYS_RANGE, ZonedDateTime.of(range.last, dateOnlyTime, zone), range, ZonedDateTime.of(range.first, dateOnlyTime, zone))
        }
        part?.let { p ->
            confidence *= 0.85f
            // defaultHour must be 0-23, or LocalTime.of throws.
            val time = LocalTime.of(p.defaultHour, 0)
            val target = day
            if (target != null) {
                return Resolution(ZonedDateTime.of(target, time, zone), false, confidence.clamp(), explicitDay, p, TimePrecision.PART_OF_DAY)
            }
            val (at, assumed) = nextOccurrence(listOf(time))
            confidence *= 0.85f                 // the date is guessed, not said
            if (assumed) confidence *= 0.85f    // and it moved off today
            return Resolution(at, false, confidence.clamp(), null, p, TimePrecision.PART_OF_DAY)
        }
        val target = day ?: return null
        return Resolution(ZonedDateTime.of(target, dateOnlyTime, zone), false, confidence.clamp(), explicitDay, null, TimePrecision.DAY)
    }

    /**
     * The floor keeps a heavily discounted result above zero.
     */
    private fun Float.clamp(): Float = coerceIn(0.05f, 1.0f)
    /**
     * Weeks start on Monday, so a Sunday maps back six days.
     */
    private fun mondayOf(date: LocalDate) = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /** A weekday without a week offset of its own takes the week piece's. */
    private fun weekdayDate(w: WeekdayPiece, outerWeek: WeekPiece?): Pair<LocalDate, Float> {
        val weeks = w.weeks ?: outerWeek?.weeks
        // For example, a weeks value of 1 with Wednesday gives next week's Monday plus 2 days.
        if (weeks != null) return mondayOf(today).plusWeeks(weeks.toLong()).plusDays(w.day.value - 1L) to 1.0f

        // This is the number of days ahead, from 0 to 6. For example, from Friday (5) to Monday
        // (1) it is floorMod(-4, 7) = 3.
        val ahead = Math.floorMod(w.day.value - today.dayOfWeek.value, 7)
        // The coming day is never today: the same weekday means a week from now.
        val coming = today.plusDays(if (ahead == 0) 7L else ahead.toLong())
        return when (w.modifier) {
            // THIS may resolve to today.
            WeekdayModifier.THIS -> today.plusDays(ahead.toLong()) to 1.0f
            WeekdayModifier.COMING -> coming to 1.0f
            WeekdayModifier.NONE -> {
                // Without a modifier, policy picks either the coming day or the nearest one.
                val day = if (policy.preferFuture) coming
                          else if (ahead <= 3) today.plusDays(ahead.toLong())
                          else today.minusDays((7 - ahead).toLong())
                // A bare weekday equal to today could mean today or a week from now.
                day to (if (ahead == 0) 0.65f else 1.0f)
            }
            WeekdayModifier.NEXT, WeekdayModifier.AFTER_NEXT -> {
                // This is the weekday in next Monday-based week. For example, on a Monday "next
                // Friday" is either this Friday (coming) or the one a week later.
                val followingWeek = mondayOf(today).plusWeeks(1).plusDays(w.day.value - 1L)
                val next = if (policy.nextWeekdayMeansFollowingWeek) followingWeek else coming
                var day = if (w.modifier == WeekdayModifier.AFTER_NEXT) next.plusWeeks(1) else next
                // Less sure where the two readings point at different days.
                day to (if (followingWeek != coming) 0.65f else 1.0f)
            }
            WeekdayModifier.LAST -> {
                // back ranges from 0 to 6, and 0 means the same weekday a week ago.
                val back = Math.floorMod(today.dayOfWeek.value - w.day.value, 7)
                today.minusDays(if (back == 0) 7 else back.toLong()) to 1.0f
            }
        }
    }

    private fun weekDays(w: WeekPiece): DayRange {
        fun inWeek(offset: Int): DayRange {
            val monday = mondayOf(today).plusWeeks(offset.toLong())
            return when (w.position) {
                Position.WHOLE -> DayRange(monday, monday.plusDays(6))
                Position.START -> DayRange(monday, monday.plusDays(1))            // 周初
                Position.MIDDLE -> DayRange(monday.plusDays(1), monday.plusDays(3), monday.plusDays(2))
                Position.END -> DayRange(monday.plusDays(3), monday.plusDays(4), monday.plusDays(4))
            }
        }
        val weekOffset = w.weeks
        var range = inWeek(weekOffset)
        // A current-week range already over moves a week ahead. For example, on a Saturday "start
        // of this week" gives next Monday and Tuesday.
        if (weekOffset == 0 && policy.preferFuture && range.last.isBefore(today)) range = inWeek(1)
        return range
    }

    private fun weekendDays(w: WeekendPiece): Pair<DayRange, Float> {
        val isWeekend = today.dayOfWeek == DayOfWeek.SATURDAY || today.dayOfWeek == DayOfWeek.SUNDAY
        val saturday = mondayOf(today).plusDays(5)
        fun range(start: LocalDate) = DayRange(start, start.plusDays(1))
        return when {
            // A which of 0 means the Saturday and Sunday of the current Monday-based week.
            w.which == 0 -> range(saturday) to 1.0f
            w.which < 0 -> range(saturday.minusWeeks(1)) to 1.0f
            else -> {
                // On a weekend, a forward weekend always means the following one, so the two
                // readings agree there.
                val thisWeekend = if (isWeekend) saturday.plusWeeks(1) else saturday
                val nextWeekend = saturday.plusWeeks(1)
                val picked = if (policy.nextWeekdayMeansFollowingWeek) nextWeekend else thisWeekend
                range(picked) to (if (thisWeekend != nextWeekend) 0.65f else 1.0f)
            }
        }
    }

    private fun monthDays(m: MonthPiece): DayRange {
        fun inMonth(offset: Int): DayRange {
            // Moving from the 1st keeps plusMonths from clamping the day, as it would from the
            // 31st.
            val first = today.withDayOfMonth(1).plusMonths(offset.toLong())
            val last = first.withDayOfMonth(first.lengthOfMonth())
            return when (m.position) {
                Position.WHOLE -> DayRange(first, last)
                Position.START -> DayRange(first, first.withDayOfMonth(10))
                Position.MIDDLE -> DayRange(first.withDayOfMonth(11), first.withDayOfMonth(20), first.withDayOfMonth(15))
                Position.END -> DayRange(first.withDayOfMonth(21), last, last)
            }
        }
        val offset = m.months
        var range = inMonth(offset)
        // A current-month range already over moves to next month.
        if (offset == 0 && policy.preferFuture && range.last.isBefore(today)) range = inMonth(1)
        return range
    }

    private fun clip(days: DayRange): DayRange =
        if (policy.preferFuture && days.first.isBefore(today) && !days.last.isBefore(today))
            DayRange(today, days.last, if (days.likely.isBefore(today)) today else days.likely)
        else days

    private fun shift(day: LocalDate, offset: OffsetPiece): LocalDate {
        val unit = when (offset.unit) {
            // For FORTNIGHT, the amount is counted in weeks.
            OffsetUnit.WEEK, OffsetUnit.FORTNIGHT -> ChronoUnit.WEEKS
            OffsetUnit.MONTH -> ChronoUnit.MONTHS
            OffsetUnit.YEAR -> ChronoUnit.YEARS
            else -> ChronoUnit.DAYS
        }
        // Month and year steps clamp to the month's end, so the 31st plus one month can give the
        // 30th. extraDays are added after that.
        return day.plus(offset.amount, unit).plusDays(offset.extraDays)
    }

    /**
     * With a month, the day only has to fit that month; the year is guessed
     * when it is missing. Without a month, policy decides which one is meant.
     */
    private fun calendarDate(d: DatePiece, weekday: DayOfWeek?): Pair<LocalDate, Float>? {
        val month = d.month ?: return dayOfMonth(d.day, weekday)
        d.year?.let { year ->
            val full = if (d.twoDigitYear) fullYear(year) else year
            // An explicit year that lacks the day gives null, with no other year tried.
            return dateOrNull(full, month, d.day)?.let { it to 1.0f }
        }
        if (!policy.preferFuture) {
            // Each year tried must have the day. Ties between equally distant dates go to the
            // earlier year.
            return (today.year - 1..today.year + 1).mapNotNull { dateOrNull(it, month, d.day) }
                .minByOrNull { abs(ChronoUnit.DAYS.between(today, it)) }?.let { it to 1.0f }
        }
        val thisYear = dateOrNull(today.year, month, d.day)
        // Today still counts as not passed.
        if (thisYear != null && !thisYear.isBefore(today)) return thisYear to 1.0f
        // Only recently passed this year: moving it to a later year is less certain.
        val justMissed = thisYear != null && ChronoUnit.DAYS.between(thisYear, today) <= 60
        // Searching up to eight years ahead lets February 29 reach a leap year.
        for (year in today.year + 1..today.year + 8) {
            dateOrNull(year, month, d.day)?.let { return it to (if (justMissed) 0.85f else 1.0f) }
        }
        return null
    }

    /**
     * A bare day number has to live in some month; policy decides which months
     * are tried, and a named weekday may pick a later one.
     */
    private fun dayOfMonth(day: Int, weekday: DayOfWeek?): Pair<LocalDate, Float>? {
        val base = YearMonth.from(today)
        // With preferFuture, thirteen months from this one are tried. Otherwise, the last, this
        // and the next month are tried.
        val months = if (policy.preferFuture) 0L..12L else -1L..1L
        val candidates = months.mapNotNull { offset ->
            val month = base.plusMonths(offset)
            // Months too short are skipped; for example, the 31st skips April.
            if (day > month.lengthOfMonth()) null else month.atDay(day)
        }
        val nearest = if (policy.preferFuture) candidates.firstOrNull { !it.isBefore(today) }
        else candidates.minByOrNull { abs(ChronoUnit.DAYS.between(today, it)) }
        nearest ?: return null
        // A bare day number with no weekday to confirm it is a weak guess.
        if (weekday == null) return nearest to 0.65f
        if (nearest.dayOfWeek == weekday) return nearest to 1.0f
        // The weekday disagrees; use it instead, but a month further out is a gamble.
        val later = candidates.firstOrNull {
            // A later month counts only within 35 days of today.
            it.isAfter(nearest) && it.dayOfWeek == weekday && ChronoUnit.DAYS.between(today, it) <= 35
        }
        return if (later != null) later to 0.5f else nearest to 1.0f
    }

    /** 12-15 → the 12th, unless that lies after the 15th, in which case it was last month. */
    private fun firstDayOf(last: LocalDate, firstDay: Int): LocalDate? =
        if (firstDay <= last.dayOfMonth) last.withDayOfMonth(firstDay)
        else YearMonth.from(last).minusMonths(1).let { if (firstDay <= it.lengthOfMonth()) it.atDay(firstDay) else null }

    /**
     * The day is checked first so that LocalDate.of does not throw, for example on February 29 in
     * a non-leap year.
     */
    private fun dateOrNull(year: Int, month: Int, day: Int): LocalDate? =
        if (day <= YearMonth.of(year, month).lengthOfMonth()) LocalDate.of(year, month, day) else null

    /** 87→1987, 24→2024: this century unless that is more than 50 years ahead. */
    private fun fullYear(twoDigits: Int): Int =
        if (twoDigits + 2000 <= today.year + 50) twoDigits + 2000 else twoDigits + 1900

    private class Reading(val time: LocalTime, val nextDay: Boolean = false)

    /**
     * A clock time without a meridiem may mean either half of the day;
     * the waking hours decide which reading is likelier.
     */
    private fun readings(clock: Clock, part: DayPart?): Pair<List<Reading>, Float> {
        val m = clock.minute
        val s = clock.second
        /**
         * Midnight and hour 24 both mean 00:mm on the following day.
         */
        if (clock.midnight) return listOf(Reading(LocalTime.of(0, m, s), nextDay = true)) to 1.0f
        if (clock.hour == 24) return listOf(Reading(LocalTime.of(0, m, s), nextDay = true)) to 1.0f
        clock.meridiem?.let { mer ->
            if (clock.hour in 1..12) {
                // 12 AM gives 0, 12 PM gives 12, and 7 PM gives 19. A meridiem on an hour outside
                // 1-12 is ignored.
                val h24 = clock.hour % 12 + if (mer == Meridiem.PM) 12 else 0
                // An early a.m. hour said with an evening or night part falls on the following day.
                val sleepOverMorning = mer == Meridiem.AM && h24 <= 5
                    && (part == DayPart.EVENING || part == DayPart.NIGHT)
                return listOf(Reading(LocalTime.of(h24, m, s), nextDay = sleepOverMorning)) to 1.0f
            }
        }
        /**
         * A fixed or 24-hour clock is taken as written.
         */
        if (clock.fixed || clock.hour > 12) return listOf(Reading(LocalTime.of(clock.hour, m, s))) to 1.0f
        if (part != null) return listOf(withPart(clock.hour % 12, m, s, part)) to 1.0f
        val base = clock.hour % 12
        val afternoon = base + 12
        /**
         * With waking hours 7..22, 9 gives both 9 and 21, while 3 gives only 15.
         */
        val waking = listOf(base, afternoon).filter { it in policy.wakingHours }
        return when (waking.size) {
            1 -> listOf(Reading(LocalTime.of(waking[0], m, s))) to 0.9f
            2 -> waking.map { Reading(LocalTime.of(it, m, s)) } to 0.75f // 9:30, 9 or 21?
            else -> listOf(Reading(LocalTime.of(clock.hour, m, s))) to 0.9f
        }
    }

    /** A day-part moves the hour it implies. */
    private fun withPart(hour: Int, m: Int, s: Int, part: DayPart): Reading = when (part) {
        DayPart.MORNING, DayPart.FORENOON -> Reading(LocalTime.of(hour, m, s))
        // Noon hours 1-5 are early afternoon hours.
        DayPart.NOON -> Reading(LocalTime.of(if (hour in 1..5) hour + 12 else if (hour == 0) 12 else hour, m, s))
        // Afternoon 12 gives hour%12 = 0, which becomes 12:00.
        DayPart.AFTERNOON -> Reading(LocalTime.of(if (hour == 0) 12 else hour + 12, m, s))
        DayPart.EVENING -> when {
            hour == 0 -> Reading(LocalTime.of(0, m, s), nextDay = true)
            // Evening 1-4 and night 1-5 are the small hours after that evening.
            hour in 1..4 -> Reading(LocalTime.of(hour, m, s), nextDay = true)
            else -> Reading(LocalTime.of(hour + 12, m, s))
        }
        DayPart.NIGHT -> when {
            hour == 0 -> Reading(LocalTime.of(0, m, s), nextDay = true)
            hour in 1..5 -> Reading(LocalTime.of(hour, m, s), nextDay = true)
            else -> Reading(LocalTime.of(hour + 12, m, s))
        }
    }

    /**
     * 1-5am said before sleep means tomorrow morning; said in those
     * same small hours, it is still the night that is running.
     */
    private fun daysAfter(day: LocalDate, r: Reading, atNight: Boolean): Long {
        if (!r.nextDay) return 0
        val smallHours = r.time.hour in 1..SMALL_HOURS_END
        // At 02:00, "3 tonight" said about today stays at today's 03:00 because it is still ahead.
        // At 04:00 it has passed, so it moves to tomorrow.
        if (atNight && smallHours && !ZonedDateTime.of(day, r.time, zone).isBefore(now)) return 0
        return 1
    }

    private fun onDay(day: LocalDate, readings: List<Reading>, atNight: Boolean = false): ZonedDateTime {
        val options = readings.map { ZonedDateTime.of(day.plusDays(daysAfter(day, it, atNight)), it.time, zone) }
        if (options.size == 1) return options.single()
        if (!policy.preferFuture)
            return options.minBy { abs(ChronoUnit.SECONDS.between(now, it)) }
        // With preferFuture, the earliest time still ahead is chosen. If all have passed, the
        // latest one is.
        return options.filter { !it.isBefore(now) }.minOrNull() ?: options.max()
    }

    /** The first day of the run, from the likely one on, whose time is still ahead. */
    private fun onDays(run: DayRange, readings: List<Reading>): ZonedDateTime {
        var day = run.likely
        while (!day.isAfter(run.last)) {
            val at = onDay(day, readings)
            // Without preferFuture, the likely day is always used.
            if (!policy.preferFuture || !at.isBefore(now)) return at
            day = day.plusDays(1)
        }
        // If every day of the run has passed, the likely day is used anyway.
        return onDay(run.likely, readings)
    }

    /**
     * The nearest occurrence of one of the times around today (with preferFuture,
     * the first one still ahead), and whether it moved off today.
     */
    private fun nextOccurrence(times: List<LocalTime>): Pair<ZonedDateTime, Boolean> {
        val days = if (policy.preferFuture) listOf(today, today.plusDays(1))
                   else listOf(today.minusDays(1), today, today.plusDays(1))
        val upcoming = times.asSequence().flatMap { time ->
            days.map { day -> ZonedDateTime.of(day, time, zone) }
        }
        val best = upcoming.filter { !policy.preferFuture || !it.isBefore(now) }
            .reduceOrNull { closest, at ->
            // Ties break toward the later reading.
            if (policy.preferFuture) if (at.isBefore(closest)) at else closest
            else {
                val atDistance = abs(ChronoUnit.SECONDS.between(now, at))
                val closestDistance = abs(ChronoUnit.SECONDS.between(now, closest))
                if (atDistance < closestDistance || atDistance == closestDistance && at.isAfter(closest)) at else closest
            }
        } ?: ZonedDateTime.of(today.plusDays(1), times.first(), zone)
        // This is true only with preferFuture, when the chosen time is not today.
        return best to (policy.preferFuture && best.toLocalDate() != today)
    }

    private class Span(val startDays: Int, val start: LocalTime, val endDays: Int, val end: LocalTime)

    // One end of a span, and whether that reading is the likely one.
    private class Endpoint(val reading: Reading, val likely: Boolean)

    /** A clock that could be read in either half of the day. */
    private fun eitherHalf(clock: Clock): Boolean =
        clock.meridiem == null && !clock.fixed && !clock.midnight && clock.hour in 1..12

    private fun isFree(clock: Clock, part: DayPart?): Boolean = part == null && eitherHalf(clock)

    /** Keeps an evening or night span within one stretch of night. */
    private fun oneStretch(start: Clock, end: Clock, part: DayPart?, s: Reading, e: Reading): Pair<Reading, Reading> {
        fun afternoon(c: Clock) = Reading(LocalTime.of(c.hour % 12 + 12, c.minute, c.second))
        fun nextMorning(c: Clock) = Reading(LocalTime.of(c.hour % 12, c.minute, c.second), nextDay = true)
        return when {
            // This applies to an evening span whose start fell on the next day. For example,
            // evening "4 to 8" gives 04:00(+1) to 20:00, and the start becomes 16:00.
            s.nextDay && !e.nextDay && part == DayPart.EVENING && eitherHalf(start) -> afternoon(start) to e
            // Night "1 to 6" gives 01:00(+1) to 18:00, and the end becomes 06:00(+1).
            s.nextDay && !e.nextDay && eitherHalf(end) -> s to nextMorning(end)
            // An end earlier than its start is read as the next morning.
            !s.nextDay && !e.nextDay && e.time.isBefore(s.time) && eitherHalf(end) -> s to nextMorning(end)
            else -> s to e
        }
    }

    /** Candidate readings of one end of a span, each marked whether it is likely. */
    private fun endReadings(clock: Clock, part: DayPart?, isEnd: Boolean, literal: Boolean): List<Endpoint> {
        if (literal) return listOf(Endpoint(Reading(LocalTime.of(clock.hour, clock.minute, clock.second)), true))
        // A fixed, meridiem or part-bound clock takes the readings of a single time, all likely.
        if (!isFree(clock, part)) return readings(clock, part).first.map { Endpoint(it, true) }
        val base = clock.hour % 12
        return listOf(base, base + 12).map { hour ->
            val time = LocalTime.of(hour, clock.minute, clock.second)
            // A start is likely in waking hours. An end is likely up to one hour after them.
            Endpoint(Reading(time), if (isEnd) isLikelyEnd(time) else hour in policy.wakingHours)
        }
    }

    /** An end may fall up to an hour after the last waking hour. */
    private fun isLikelyEnd(time: LocalTime): Boolean {
        val minute = time.hour * 60 + time.minute
        // With waking hours 7..22, ends from 07:00 to 23:00 inclusive are likely.
        return minute >= policy.wakingHours.first * 60 && minute <= (policy.wakingHours.last + 1) * 60
    }

    /**
     * A next-day reading counts past 1440, so it sorts after today's.
     */
    private fun minuteOf(r: Reading): Int = r.time.hour * 60 + r.time.minute + if (r.nextDay) 1440 else 0

    private fun spanReadings(start: Clock, end: Clock, part: DayPart?): Pair<List<Span>, Float>? {
        val startFree = isFree(start, part)
        val endFree = isFree(end, part)
        // A free start before a fixed afternoon or evening end is taken as written.
        val literalStart = startFree && !endFree && end.meridiem == null
            && end.fixed && !end.midnight && end.hour in 13..23
            && start.hour < end.hour
        var s = endReadings(start, part, isEnd = false, literal = literalStart)
        var e = endReadings(end, part, isEnd = true, literal = false)

        if (part == DayPart.EVENING || part == DayPart.NIGHT) {
            // A part is set here, so neither end is free and each side has exactly one reading,
            // which single() requires.
            val (a, b) = oneStretch(start, end, part, s.single().reading, e.single().reading)
            s = listOf(Endpoint(a, likely = true))
            e = listOf(Endpoint(b, likely = true))
        }
        val free = startFree && !literalStart || endFree

        // The longest span accepted, in minutes.
        val longest = if (startFree && endFree) 480 else if (!free && part == null) 1439 else 720

        var bestScore = -1
        val options = mutableListOf<Span>()
        for (a in s) for (b in e) {
            val from = minuteOf(a.reading)
            // An end at or before the start wraps to the next day. For example, 22:00 to 02:00
            // gives 1320 to 1560, which is endDays 1. Equal times give 1440 minutes, which exceeds
            // every limit, so that pairing is dropped.
            val to = minuteOf(b.reading).let { if (it <= from) it + 1440 else it }
            if (to <= from || to - from > longest) continue
            // A likely start counts 2 and a likely end counts 1, so the start outweighs the end.
            // Only pairings with the top score are kept.
            val score = (if (a.likely) 2 else 0) + if (b.likely) 1 else 0
            if (score < bestScore) continue
            if (score > bestScore) { bestScore = score; options.clear() }
            options += Span(from / 1440, a.reading.time, to / 1440, b.reading.time)
        }
        if (options.isEmpty()) return null
        // A span with no free end keeps full confidence. A free one loses more when several
        // readings survive.
        val factor = if (!free) 1.0f else if (options.size > 1) 0.75f else 0.9f
        return options to factor
    }

    /**
     * Puts a span on a day. Before dawn, a span starting in the small hours
     * that are still ahead stays on that day instead of the next.
     */
    private fun place(day: LocalDate, s: Span, atNight: Boolean = false): Pair<ZonedDateTime, ZonedDateTime> {
        // In the small hours before dawn, a span whose start still lies ahead between 1 and 5am is
        // moved back a day. The end moves by the same amount, so the span keeps its length. For
        // example, at 02:00 "3 to 4 tonight" lands on today.
        val startTime = LocalDateTime.of(day.plusDays(s.startDays - (if (atNight && s.startDays == 1 && s.start.hour in 1..SMALL_HOURS_END && !ZonedDateTime.of(day, s.start, zone).isBefore(now)) 1 else 0).toLong()), s.start)
        val endTime = LocalDateTime.of(day.plusDays(s.endDays - (if (atNight && s.startDays == 1 && s.start.hour in 1..SMALL_HOURS_END && !ZonedDateTime.of(day, s.start, zone).isBefore(now)) 1 else 0).toLong()), s.end)
        val start = ZonedDateTime.of(startTime, zone)
        var end = ZonedDateTime.of(endTime, zone)
        // A DST change can put the end at or before the start; keep the wall-clock length then.
        if (!end.isAfter(start)) end = start.plus(Duration.between(startTime, endTime))
        return start to end
    }

    /** Picks the placed span nearest to now, or with preferFuture the earliest one not yet over. */
    private fun spanOnDay(day: LocalDate, spans: List<Span>, atNight: Boolean = false): Pair<ZonedDateTime, ZonedDateTime> {
        val options = spans.map { span -> place(day, span, atNight) }
        if (options.size == 1) return options.single()
        if (!policy.preferFuture)
            return options.minBy { abs(ChronoUnit.SECONDS.between(now, it.first)) }
        // With preferFuture, the earliest span not yet over is chosen. If all are over, the latest
        // start is.
        return options.filter { !it.second.isBefore(now) }.minByOrNull { it.first } ?: options.maxBy { it.first }
    }

    /** The first day of the run, from the likely one on, on which the span is not yet over. */
    private fun spanOnDays(run: DayRange, spans: List<Span>): Pair<ZonedDateTime, ZonedDateTime> {
        var day = run.likely
        while (!day.isAfter(run.last)) {
            val option = spanOnDay(day, spans)
            if (!policy.preferFuture || !option.second.isBefore(now)) return option
            day = day.plusDays(1)
        }
        return spanOnDay(run.likely, spans)
    }

    /**
     * Same idea as nextOccurrence for spans: placed around today, and whether
     * the chosen one moved off today.
     */
    private fun nextSpan(spans: List<Span>): Pair<Pair<ZonedDateTime, ZonedDateTime>, Boolean> {
        val days = if (policy.preferFuture) listOf(today, today.plusDays(1.toLong()))
                   else listOf(today.minusDays(1), today, today.plusDays(1))
        val options = days.flatMap { day -> spans.map { day to place(day, it) } }
        val (day, best) = if (policy.preferFuture) {
            val upcoming = options.filter { !it.second.second.isBefore(now) }
            // If every span is over, the last one placed on tomorrow is used.
            upcoming.minByOrNull { it.second.first } ?: options.last()
        } else options.minBy { abs(ChronoUnit.SECONDS.between(now, it.second.first)) }
        // If the span itself starts on the next day, moving off today was said, not assumed.
        return best to (policy.preferFuture && day != today && spans.none { it.startDays > 0 })
    }

    private companion object {
        const val RECENT_DAYS = 60L
        const val MATCH_WITHIN_DAYS = 35L
        const val MAX_BARE_RANGE_MINUTES = 8 * 60
        const val MAX_RANGE_MINUTES = 12 * 60
        const val MINUTES_PER_DAY = 24 * 60
        const val SMALL_HOURS_END = 5     // 1-5am belongs to the night before
        const val NIGHT_ENDS_HOUR = 5
    }
}
