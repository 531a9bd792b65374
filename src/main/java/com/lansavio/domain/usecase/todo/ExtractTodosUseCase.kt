package com.lansavio.domain.usecase.todo

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCapture
import com.lansavio.domain.model.TodoCertainty
import com.lansavio.domain.model.TodoKind
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.time.TimeCandidate
import com.lansavio.domain.time.TimeExpressionParser
import com.lansavio.domain.time.TimePolicy
import com.lansavio.domain.time.TimePrecision
import com.lansavio.domain.usecase.llm.AnswerChecks
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.PromptRules
import com.lansavio.domain.usecase.llm.TextLanguageNote
import com.lansavio.domain.usecase.todo.FoundTodosLog.Why
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Extracts todos from the finished segments of a session: explicit ones are
 * spotted in the text, the rest are asked of the model window by window, and
 * every draft is checked against its source lines and against what is already
 * known before it is kept.
 */
class ExtractTodosUseCase(
    private val llmRepository: LlmRepository,
    private val resourceProvider: ResourceProvider,
    private val timeParser: TimeExpressionParser,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val answerLog: AnswerLog = AnswerLog.NONE,
    private val foundLog: FoundTodosLog = FoundTodosLog.NONE,
) {

    // Result of one extraction; overCap is how many new suggestions were cut for the per-session
    // cap, and answered is false when the model could not be loaded or any ask failed.
    data class Found(
        val todos: List<Todo>,
        val overCap: Int = 0,
        val answered: Boolean = true,
    )

    // All work happens inside this call, and no state survives between calls; existingTodos feeds
    // the repeat check, the already-noted list shown to the model and the suggestion cap.
    suspend operator fun invoke(
        sessionId: String,
        segments: List<TranscriptionSegment>,
        zone: ZoneId,
        languageCode: String,
        existingTodos: List<Todo> = emptyList(),
        policy: TimePolicy = TimePolicy(),
        spotsOutright: Boolean = true,
        /** Segment ids mapped to what was said in them, for segments that were read aloud. */
        asSaid: Map<String, String> = emptyMap(),
    ): Found {
        /**
         * Lines are only this session's complete, non-empty segments; when none remain the call
         * returns at once with answered still true and the model is never touched.
         */
        val lines = linesOf(sessionId, segments, zone, policy)
        /**
         * Returns early, so no drop counts are logged and no window is asked.
         */
        if (lines.isEmpty()) return Found(emptyList())
        /** A time in a segment that was read aloud counts only if what was said holds a time too. */
        val heard: (TodoPrompt.Time) -> Boolean = { time ->
            asSaid[time.line.segment.id]?.let(MalayalamTodoCues::holdsTime) ?: true
        }

        /**
         * The locale is used both to render the window and to build the header.
         */
        val locale = TodoPrompt.localeFor(languageCode)
        val systemPrompt = resourceProvider.getTodoExtractionPrompt(languageCode)
        val header = resourceProvider.getTodoHeaderTemplate(languageCode)
        /**
         * The rules built here are what AnswerChecks compares each draft against, to catch text
         * that echoes the prompt.
         */
        val rules = PromptRules.of(systemPrompt, header)
        val knownTodos = existingTodos
            .map { Known(it, TodoTexts.key(TodoTexts.clean(it.text) ?: it.text)) }
        val ownKnown = knownTodos.filter { it.todo.sessionId == sessionId }
        /** Shown to the model as already noted, this session's own first. */
        val alreadyNoted = existingTodos
            .filter { it.isPending() || it.status == TodoStatus.IDEA || it.sessionId == sessionId }
            .sortedBy { it.sessionId != sessionId }

        /** Suggestions this session may still take. */
        val suggestionsSpare = MAX_SUGGESTIONS - existingTodos
            .count { it.sessionId == sessionId && it.status == TodoStatus.SUGGESTED }
        /**
         * Drafts kept so far across all windows; later windows merge into these and also show them
         * to the model as already noted. suggestionsSpare above goes negative when more than three
         * suggestions exist, which cuts every new suggestion.
         */
        val found = mutableListOf<Draft>()
        /**
         * One counter for the whole call, so the drop reasons from all windows are logged together
         * at the end.
         */
        val dropped = Dropped()
        var answered = true
        /**
         * part is the window's index and is used only to tag the logged answer.
         */
        for ((part, window) in TodoPrompt.windows(lines).withIndex()) {
            val text = TodoPrompt.textOf(window)
            // spoken is the code of another language the text seems to be in, or null when it
            // matches languageCode.
            val spoken = TextLanguageNote.spokenOtherThan(text, languageCode)
            // Lines in Malayalam script mark the window as quoted even when no other spoken
            // language was detected.
            val malayalamLines = window.lines.filter { LanguageDetector.isMalayalam(it.text) }
            /** The window carries speech that was read aloud or written in Malayalam. */
            val quoted = spoken != null || malayalamLines.isNotEmpty()
            // The spotter is skipped when spotting is turned off or the window reads as spoken
            // "ml"; then only model drafts come from this window.
            val spotted =
                if (spotsOutright && spoken != "ml") {
                    // draftOf returns null for an appointment whose times are unusable; drop also
                    // returns null after counting NO_USABLE_TIME, so mapNotNull leaves such spots
                    // out.
                    ExplicitTodoSpotter.spot(window).mapNotNull { spot ->
                        draftOf(spot, policy, heard) ?: dropped.drop(Why.NO_USABLE_TIME)
                    }
                } else {
                    emptyList()
                }

            /** Without a model only this window's spotted drafts are kept, and no later window is read. */
            if (!modelLoaded()) {
                // modelLoaded reloads the model before every window, so a failure in a later
                // window keeps the drafts from earlier windows and stops there.
                answered = false
                // Without a model, the checks carry no language note, the Malayalam cue checks run
                // as for a large model, and the gate is skipped.
                spotted
                    .filter { dropped.keeps(it, window, spoken, AnswerChecks(rules = rules, spoken = text), false) }
                    .filter { dropped.isNew(it, knownTodos) }
                    .forEach { dropped.addUnlessOtherKind(found, ungatedBy(it, window, asSaid, false), ownKnown) }
                // Leaves the loop, so windows after this one are never read, spotted or asked.
                break
            }

            // When the switched model is not in memory, the smaller model is assumed and the
            // Malayalam cue checks in keeps and ungatedBy become stricter.
            val smallModel = !llmRepository.isSwitchedModelInMemory()
            // When no line in the window needs a reader, noted texts that would need one are kept
            // out of the prompt.
            val englishOnly = window.lines.none { ReadableSegments.needsReader(it.text) }
            val notedHere = alreadyNoted.filter { it.sessionId == sessionId || TodoGrounding.isGrounded(it.text, text) }
            val noted = (found.map { it.text } + notedHere.map { it.text })
                .distinct()
                .filterNot { englishOnly && ReadableSegments.needsReader(it) }
                .take(20)
            // Reading orders are looked for in the whole text first, and only when none is found
            // in the Malayalam lines alone.
            val reading = TextLanguageNote.readingOrders(text, languageCode, resourceProvider)
                .ifEmpty {
                    TextLanguageNote.readingOrders(
                        malayalamLines.joinToString(" ") { it.text }, languageCode, resourceProvider,
                    )
                }
            // The said instruction is added only for quoted windows, matching the extra said field
            // in the schema.
            val said0 = resourceProvider.getTodoSaidInstruction(languageCode).takeIf { quoted }
            val note =
                TextLanguageNote.line(
                    languageCode, reading + listOfNotNull(said0), resourceProvider,
                )
            // The header is stamped with when the session's first line was spoken, not this
            // window's first line.
            val prompt = TodoPrompt.header(header, lines.first().spokenAt, noted, locale, note)
            /** The schema gains a field only where the window was quoted. */
            val grammar = OutputGrammar.JsonSchema(TodoPrompt.schema(window, quoted))
            // Quoted windows get 1024 tokens instead of 768, since their answers carry an extra
            // said field.
            val report = ask(prompt + TodoPrompt.render(window, locale), systemPrompt, grammar, if (quoted) MAX_TOKENS_QUOTED else MAX_TOKENS)
            // A null report means ask failed; the answer is then empty, but this window's spotted
            // drafts are still checked and kept.
            if (report != null) {
                answerLog.todoAnswer(sessionId, part, report)
            } else {
                answered = false
            }
            // A report that parses to nothing behaves like an empty answer.
            val answer = report?.let { TodoAnswer.parse(it) }.orEmpty()

            /** A list longer than ten items is read from its top. */
            repeat(answer.size - 10) { dropped.drop<Unit>(Why.OVER_LIMIT) }
            // Items past the tenth are each counted as OVER_LIMIT; for example 13 items count 3
            // and keep the first 10, while repeat with a negative count does nothing.
            val items = answer.take(10)
            // Pick resolves the item's time id to a time in this window; ideas never get one.
            val picks = items.map { Pick.of(it, window) }
            // Drafts are built by index because pairing a date with its clock looks at what the
            // other picks chose.
            val modelled = picks.indices.mapNotNull { draftOf(it, picks, window, policy, dropped, heard) }
            // Model drafts are checked with the language note as well, while spotted-only windows
            // without a model were not.
            val checks = AnswerChecks(listOfNotNull(note), rules, text)
            for (draft in combined(spotted, modelled)) {
                // keeps counts the first failed check as the draft's drop reason.
                if (!dropped.keeps(draft, window, spoken, checks, smallModel)) continue
                /** Spotted drafts skip the gate. */
                val written = if (draft.spotted) draft else gated(draft, dropped) ?: continue
                // The repeat check runs after the gate, because the gate can turn a draft into an
                // idea or a suggestion, and repeats depends on both.
                if (!dropped.isNew(written, knownTodos)) continue

                // ungatedBy only flags the draft; it is still added.
                dropped.addUnlessOtherKind(found, ungatedBy(written, window, asSaid, smallModel), ownKnown)
            }
        }
        /**
         * Drop counts are logged once, after all windows, in LOG_ORDER.
         */
        dropped.log(sessionId)
        /**
         * Spotted, open and idea drafts are never cut; the other suggestions are kept timed first,
         * then those asked by others, then in spoken order, up to suggestionsSpare. With 1 place
         * and three suggestions of which only the second has a due, the second stays and the other
         * two are cut.
         */
        val overCap = overCap(found, suggestionsSpare)
        val at = now()
        /**
         * Cut drafts are matched by identity, so a draft equal in value to a cut one is not
         * removed with it.
         */
        val kept = found.filterNot { kept -> overCap.any { it === kept } }
        logUngated(sessionId, kept, asSaid)
        return Found(
            todos =
                kept
                    .sortedWith(compareBy({ it.position }, { it.offset }))
                    .map { it.toTodo(newId(), sessionId, at) },
            overCap = overCap.size,
            answered = answered,
        )
    }

    // Reports, for kept drafts resting on a segment that was read aloud, how many there were and
    // how many are ungated; nothing is logged when none rest on such a segment.
    private fun logUngated(
        sessionId: String,
        kept: List<Draft>,
        asSaid: Map<String, String>,
    ) {
        // Without read-aloud segments there is nothing to report.
        if (asSaid.isEmpty()) return
        val read = kept.filter { draft -> draft.sources.any { it.segment.id in asSaid } }
        if (read.isNotEmpty()) {
            foundLog.ungated(sessionId, read.size, read.count { draft -> draft.ungated })
        }
    }

    /**
     * Marks a draft whose lines were read aloud as ungated when what was said
     * does not hold the cue its kind needs.
     */
    private fun ungatedBy(
        draft: Draft,
        window: TodoPrompt.Window,
        asSaid: Map<String, String>,
        smallModel: Boolean,
    ): Draft {
        // The said texts come from the draft's ground lines, meaning its cited lines with their
        // continued neighbours, and only those lines that were read aloud.
        val said = groundLinesOf(draft, window).mapNotNull { asSaid[it.segment.id] }
        // A draft with no read-aloud ground line is returned unchanged.
        if (said.isEmpty()) return draft
        val clause = said.joinToString(" ")
        return when {
            // Ideas are flagged only for the small model, when the said clause lacks an idea cue.
            draft.idea -> draft.copy(ungated = smallModel && !MalayalamTodoCues.holdsIdea(clause))
            // A non-appointment whose text names no action is flagged whatever the model is.
            !draft.appointment && !TodoGate.namesAction(draft.text) -> draft.copy(ungated = true)
            else -> draft.copy(ungated = smallModel && !MalayalamTodoCues.holds(clause))
        }
    }

    private fun gated(
        draft: Draft,
        dropped: Dropped,
    ): Draft? {
        // The source lines are joined in spoken order to form the text that the gate judges
        // against.
        val source = draft.sources.sortedBy { it.position }.joinToString(" ") { it.text }
        // Only an appointment that has a due counts as timed for the gate.
        val timed = draft.appointment && draft.due != null
        // Without a quoted said text, the draft's own text stands in for what was said.
        val said = draft.said ?: draft.text
        val clock = draft.due?.hasClock ?: false
        return when (TodoGate.verdict(draft.text, timed, clock, source, draft.idea, said)) {
            TodoGate.Verdict.DROP -> {
                // The reason is asked with the same arguments as the verdict, so it explains the
                // same drop.
                val why =
                    when (TodoGate.dropReason(draft.text, timed, clock, source, draft.idea, said)) {
                        TodoGate.DropReason.QUESTION -> Why.QUESTION
                        TodoGate.DropReason.TOO_SHORT -> Why.TOO_SHORT
                        // Any other reason, including none, is counted as UNCUED_COPY.
                        TodoGate.DropReason.CUT_OFF -> Why.CUT_OFF
                        else -> Why.UNCUED_COPY
                    }
                dropped.drop(why)
            }
            // asSuggestion only lowers an explicit or committed capture to INFERRED; any other
            // draft passes unchanged.
            TodoGate.Verdict.SUGGEST -> draft.asSuggestion()
            // asIdea clears the due and the appointment flag.
            TodoGate.Verdict.IDEA -> draft.asIdea()
            else -> draft.asTodo(TodoGate.cueCapture(said, source))
        }
    }

    /** What was said is the evidence where the grounds are Malayalam or another language was spoken. */
    private fun evidenceOf(
        draft: Draft,
        grounds: String,
        spoken: String?,
    ): String {
        // With no said text the draft's own text is the evidence.
        val said = draft.said ?: return draft.text
        return when {
            // Malayalam grounds are checked against what was said, since the draft text may be a
            // translation.
            LanguageDetector.isMalayalam(grounds) -> said
            // Likewise when another language than Malayalam was spoken.
            spoken != null && spoken != "ml" -> said
            else -> draft.text
        }
    }

    // The ground lines are joined with spaces; these grounds are what grounding and the Malayalam
    // cues are checked against.
    private fun groundsOf(draft: Draft, window: TodoPrompt.Window): String =
        groundLinesOf(draft, window).joinToString(" ") { it.text }

    /** The cited lines with their continued neighbours, followed by sources outside the window. */
    private fun groundLinesOf(draft: Draft, window: TodoPrompt.Window): List<TodoPrompt.Line> {
        // Lines are matched by identity, so a source counts only if it is the very line object in
        // this window.
        val all = window.lines
        // Indices of the cited sources inside this window; sources from elsewhere are skipped
        // here.
        val cited =
            draft.sources
                .mapNotNull { source ->
                    all.indexOfFirst { it === source }.takeIf { it >= 0 }
                }
        val around =
            cited.flatMap { i ->
                listOfNotNull(
                    i,
                    (i - 1).takeIf { all[i].continued && it >= 0 },
                    (i + 1).takeIf { it < all.size && all[it].continued },
                )
            }
        // Indices are deduplicated and sorted, so the grounds read in spoken order.
        val read = around.distinct().sorted().map { all[it] }

        // Sources outside the window, such as time lines from a neighbouring window, are appended
        // after the window's lines.
        val outside = draft.sources.filter { source -> all.none { it === source } }
        // The result puts this window's lines first, in spoken order, then any outside sources in
        // their original order.
        return read + outside
    }

    /** The suggestions that do not fit in the places left, those with a time and asked by others kept first. */
    private fun overCap(
        found: List<Draft>,
        places: Int,
    ): List<Draft> =
        found
            .filterNot { it.spotted || it.open || it.idea }
            .sortedWith(
                compareBy({ it.due == null }, { it.capture != TodoCapture.ASKED_BY_OTHER }, { it.position }, { it.offset }),
            )
            .drop(places.coerceAtLeast(0))

    /** Merges the draft into a found one for the same todo, or adds it. */
    private fun add(
        found: MutableList<Draft>,
        draft: Draft,
    ) {
        // Only the first found draft that isSameTodo matches is merged; the merge keeps that
        // draft's place in the list.
        val at = found.indexOfFirst { it.isSameTodo(draft) }
        if (at < 0) {
            found += draft
        } else {
            found[at] = found[at].mergedWith(draft)
        }
    }

    /** Folds each modelled draft into a spotted one on the same line where they match. */
    private fun combined(
        spotted: List<Draft>,
        modelled: List<Draft>,
    ): List<Draft> {
        // Spotted drafts come first; model drafts are only ever folded into spotted ones, never
        // into each other.
        val all = spotted.toMutableList()
        for (draft in modelled) {
            val same = all.indexOfFirst { it.spotted && it.sharesSegment(draft) && TodoTexts.isWithin(it.key, draft.key) }
            if (same >= 0) {
                // withModel may take the model's words and time, but the result stays marked as
                // spotted.
                all[same] = all[same].withModel(draft)
                continue
            }
            // Otherwise a model draft with the same due moment and a matching thing counts as a
            // rewording of the spotted one.
            val reworded = all.indexOfFirst { it.spotted && it.sharesSegment(draft) && it.isRewordedBy(draft) }
            if (reworded < 0) {
                // An unmatched model draft is kept as its own draft.
                all += draft
            } else {
                // For a rewording, the spotted draft keeps its own words and takes only the
                // model's time, kind and sources.
                all[reworded] = all[reworded].withModel(draft, ownWords = true)
            }
        }
        return all
    }

    /**
     * The session's complete, non-empty segments in spoken order, each with the
     * times found in it. An open sentence is carried into the next segment when
     * it goes on.
     */
    private fun linesOf(
        sessionId: String,
        segments: List<TranscriptionSegment>,
        zone: ZoneId,
        policy: TimePolicy,
    ): List<TodoPrompt.Line> {
        // Segments are sorted by timestamp after text normalisation; a segment whose normalised
        // text is empty is dropped before positions are numbered.
        val spoken =
            segments
                .filter { it.isComplete && it.sessionId == sessionId }
                .map { it to TodoPrompt.text(it.text) }
                .filter { (_, text) -> text.isNotEmpty() }
                .sortedBy { (segment, _) -> segment.timestamp }

        // The unfinished sentence from the previous line that may be carried into the next.
        var open = ""
        // The previous line's timestamp, used for the gap that goesOn judges; the first line never
        // carries because open starts empty.
        var at = 0L
        return spoken.mapIndexed { position, (segment, text) ->
            val carried = open.takeIf { it.isNotEmpty() && TodoPrompt.goesOn(text, segment.timestamp - at) }.orEmpty()
            val spokenAt = Instant.ofEpochMilli(segment.timestamp).atZone(zone)
            // Times are parsed over the carried text plus this text, so a phrase split across
            // segments is still found.
            val times = timesIn(text, carried, spokenAt, policy)
            // The open sentence is worked out from this line's own times, ready for the next
            // segment.
            open = TodoPrompt.openSentence(carried, text, times)
            at = segment.timestamp
            // position is the index among the kept lines; continued marks a line that received
            // carried text.
            TodoPrompt.Line(position, segment, text, spokenAt, times, carried.isNotEmpty())
        }
    }

    /**
     * The times in a segment, read together with the carried text before it.
     * Phrases are cut to the segment's own text; a unit word that began in the
     * carried text is dropped.
     */
    private fun timesIn(
        text: String,
        carried: String,
        spokenAt: ZonedDateTime,
        policy: TimePolicy,
    ): List<TimeCandidate> {
        // The carried text and a space come before the text, so positions in the text are shifted
        // by its length plus one; a carried "see you at" gives offset 11.
        val offset = if (carried.isEmpty()) 0 else carried.length + 1
        val found =
            try {
                // A parse failure gives the segment no times instead of failing the whole
                // extraction.
                timeParser.find(if (carried.isEmpty()) text else "$carried $text", spokenAt, policy)
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine still stops.
                throw cancel
            } catch (e: RuntimeException) {
                return emptyList()
            }
        // Candidates lying wholly inside the carried text are dropped; they belonged to the
        // previous line.
        return found
            .filter { it.end > offset }
            .mapNotNull { candidate ->
                if (offset == 0) return@mapNotNull candidate
                // Positions are shifted back and clamped to the text. For "see you at 5 tomorrow"
                // with offset 11, a candidate spanning 8 to 21 becomes 0 to 10, with the phrase "5
                // tomorrow".
                val start = (candidate.start - offset).coerceIn(0, text.length)
                val end = (candidate.end - offset).coerceIn(start, text.length)
                val phrase = text.substring(start, end)
                when {
                    // A candidate that began in the carried text is dropped when what remains in
                    // this text is a unit word; it is then deduplicated by phrase and moment and
                    // sorted by start.
                    candidate.start < offset && TodoPrompt.isUnitWord(phrase) -> null
                    else -> candidate.copy(phrase = phrase, start = start, end = end)
                }
            }
            .filter { it.phrase.isNotBlank() }
            .distinctBy { it.phrase.lowercase() to it.at }
            .sortedBy { it.start }
    }

    /** Whether the model could be (re)loaded. */
    private suspend fun modelLoaded(): Boolean =
        try {
            // Any failure other than cancellation counts as not loaded.
            llmRepository.reloadModel().isSuccess
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            false
        }

    // Joins the streamed answer into one string, or returns null when generation fails.
    private suspend fun ask(
        prompt: String,
        systemPrompt: String,
        grammar: OutputGrammar,
        maxTokens: Int,
    ): String? {
        // Pieces are appended as they are collected, so the answer is only whole once the flow
        // completes.
        val answer = StringBuilder()
        return try {
            llmRepository
                .generateInsight(prompt, systemPrompt, maxTokens, grammar)
                .collect { answer.append(it) }
            // The whole answer is returned only after collection finishes normally.
            answer.toString()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // On failure any partial text is discarded.
            null
        }
    }

    /** Builds a draft from the model's answer item at [index], or drops it with its reason. */
    private fun draftOf(
        index: Int,
        picks: List<Pick>,
        window: TodoPrompt.Window,
        policy: TimePolicy,
        dropped: Dropped,
        heard: (TodoPrompt.Time) -> Boolean,
    ): Draft? {
        // Builds one draft from the model's item; the cited lines and chosen time decide its
        // position, sources and due, and each way of failing is counted.
        val item = picks[index].item
        // Segment ids the window does not know are ignored.
        val cited = item.segments.mapNotNull(window::line).distinct()

        // The first cited line is used for the draft's position and for finding its first mention.
        val source = cited.firstOrNull() ?: return dropped.drop(Why.NO_SEGMENT)
        /** The picked time must be near a cited line, not before it was said, and heard. */
        val times =
            picks[index].time?.takeIf { time ->
                cited.any { Math.abs(it.position - time.line.position) <= MAX_TIME_DISTANCE } &&
                    !isBeforeItWasSaid(time) &&
                    heard(time)
            }?.let { timesFor(index, it, window, picks, heard) }.orEmpty()
        /** A picked time that was not heard is still cut from the text. */
        val withheld =
            picks[index].time
                ?.takeIf { !heard(it) }
                ?.candidate
                ?.phrase

        val phrases = times.map { it.candidate.phrase } + listOfNotNull(withheld)
        // An item without text is counted as NO_TEXT.
        val text = item.text ?: return dropped.drop(Why.NO_TEXT)
        val answer =
            TodoTexts.cleanAnswer(text, *phrases.toTypedArray())
                ?: return dropped.drop(
                    if (phrases.isNotEmpty() && TodoTexts.cleanAnswer(text) != null) {
                        // The text was usable until its time phrases were cut, so it held only a
                        // time.
                        Why.ONLY_A_TIME
                    } else {
                        Why.NO_TEXT
                    },
                )
        // The key of the cleaned text is used for every later comparison.
        val key = TodoTexts.key(answer.text)
        // The lines holding the times become sources too, so grounding and repeat checks see them.
        val sources = (cited + times.map { it.line }).distinct()
        // null when the key's words are not found in the source line.
        val mention =
            TodoTexts
                .firstMention(source.text, key)

        // The due is set only when some time survived, and a said text that normalises to empty is
        // stored as null.
        return Draft(
            position = source.position,
            offset = mention ?: Int.MAX_VALUE,
            text = answer.text,
            key = key,
            appointment = picks[index].appointment,
            capture = captureOf(item.capture),
            due =
                times.firstOrNull()?.let {
                    dueOf(
                        times,
                        tentative = isHedged(answer.text, sources, times),
                        policy = policy,
                    )
                },
            sources = sources,
            heldBreak = answer.heldSentenceBreak,
            idea = item.idea,
            said = item.said?.let(TodoPrompt::text)?.takeIf(String::isNotEmpty),
        )
    }

    /** Whether the sentences about the text, or around any of its times, are hedged. */
    private fun isHedged(
        text: String,
        sources: List<TodoPrompt.Line>,
        times: List<TodoPrompt.Time>,
    ): Boolean {
        // The sources are joined in spoken order, giving the text whose sentences are searched.
        val source = sources.sortedBy { it.position }.joinToString(" ") { it.text }
        // Any hedged sentence about the text makes the due tentative.
        if (TodoTexts.sentencesAbout(text, source).any(TodoTexts::isHedged)) return true
        // So does a hedged sentence around any of the times.
        return times.any { TodoTexts.isHedged(TodoPrompt.sentenceOf(it)) }
    }

    /** Builds a draft from a spotted todo; an appointment without a usable time is dropped. */
    private fun draftOf(
        spotted: ExplicitTodoSpotter.Spotted,
        policy: TimePolicy,
        heard: (TodoPrompt.Time) -> Boolean,
    ): Draft? {
        // Times that were not heard are set aside first.
        val usable = spotted.times.filter(heard)
        // The main time is the first with a clock, else the first of all.
        val main = usable.firstOrNull { it.candidate.hasClock } ?: usable.firstOrNull()
        // When the main time lies before it was said, every time is discarded, not only that one.
        val times = if (main != null && !isBeforeItWasSaid(main)) usable else emptyList()
        // An appointment with no usable time is dropped; other spots keep going without a due.
        if (spotted.appointment && times.isEmpty()) return null
        // Spotted drafts keep the spotter's offset, capture, hedging and weak-time flag.
        return Draft(
            position = spotted.lines.first().position,
            offset = spotted.offset,
            text = spotted.text,
            key = TodoTexts.key(spotted.text),
            appointment = spotted.appointment,
            capture = spotted.capture,
            due = dueOf(times, spotted.tentative, policy),
            sources = (spotted.lines + times.map { it.line }).distinct(),
            spotted = true,
            weakTime = spotted.weakTime,
            idea = spotted.idea,
        )
    }

    /**
     * The chosen time with its other half: a clock gets the single dateless
     * time of the same day and sentence, a date gets the clock it owns.
     */
    private fun timesFor(
        index: Int,
        chosen: TodoPrompt.Time,
        window: TodoPrompt.Window,
        picks: List<Pick>,
        heard: (TodoPrompt.Time) -> Boolean,
    ): List<TodoPrompt.Time> {
        // Pairs the chosen time with its other half, so that a date and a clock said together make
        // one due.
        val clock =
            if (chosen.candidate.hasClock) {
                // A clock pairs only with a dateless time that is the single one of its day and
                // sentence that was heard; two such times give no pair.
                window.times.singleOrNull { other ->
                    !other.candidate.hasClock &&
                        onSameDay(chosen, other) &&
                        TodoPrompt.sameSentence(chosen, other) &&
                        heard(other)
                }
            } else {
                // A date looks for its clock through clockFor, which weighs the other picks.
                clockFor(index, chosen, window, picks, heard)
            }
        // Sorted by line and start, so the joined phrase in dueOf reads in spoken order.
        return listOfNotNull(chosen, clock).sortedWith(
            compareBy({ it.line.position }, { it.candidate.start }),
        )
    }

    /**
     * The clock in the same sentence and day as a dateless time that belongs to
     * the pick at [index]: the one its text names, or, when there is only one
     * clock, the one whose single appointment pick shares the date.
     */
    private fun clockFor(
        index: Int,
        chosen: TodoPrompt.Time,
        window: TodoPrompt.Window,
        picks: List<Pick>,
        heard: (TodoPrompt.Time) -> Boolean,
    ): TodoPrompt.Time? {
        // Candidate clocks: same day and sentence as the date, not too early, heard, and not
        // chosen by any other pick.
        val clocks =
            window.times.filter { other ->
                other.candidate.hasClock &&
                    onSameDay(chosen, other) &&
                    TodoPrompt.sameSentence(chosen, other) &&
                    !isBeforeItWasSaid(other) &&
                    heard(other) &&
                    /** Not a clock another pick already chose. */
                    picks
                        .indices
                        .none { it != index && picks[it].time?.id == other.id }
            }
        // No candidate clock means the date stands alone.
        if (clocks.isEmpty()) return null
        // Picks whose chosen time is this same date.
        val sharing = picks.indices.filter { picks[it].time?.id == chosen.id }
        // Each clock is assigned the pick that claims it, and a clock is returned only when
        // exactly one clock is claimed by this pick.
        return clocks
            .associateWith { clock ->
                val named =
                    picks.indices.filter {
                        TodoTexts.names(picks[it].item.text.orEmpty(), clock.candidate.phrase)
                    }
                when {
                    // When several picks name the clock, it belongs to none of them.
                    named.isNotEmpty() -> named.singleOrNull()
                    // With a single clock named by nobody, it goes to the single appointment pick
                    // sharing the date; several appointment picks give nobody.
                    clocks.size == 1 -> sharing.filter { picks[it].appointment }.singleOrNull()
                    else -> null
                }
            }.entries
            .singleOrNull { (_, claim) -> claim == index }
            ?.key
    }

    // Compares calendar dates only; the times on those dates do not matter.
    private fun onSameDay(
        a: TodoPrompt.Time,
        b: TodoPrompt.Time,
    ): Boolean = a.candidate.at.toLocalDate() == b.candidate.at.toLocalDate()

    // Compares against the line's spoken time and uses a range's end, so a range that is still
    // going counts.
    private fun isBeforeItWasSaid(time: TodoPrompt.Time): Boolean {
        // The moment the line was spoken, in the session's zone.
        val said = time.line.spokenAt
        // For a range the end is checked, so one that began before it was said but ends later
        // still counts.
        val last = time.candidate.endAt ?: time.candidate.at
        return when {
            // A clock more than a minute before it was said counts as before it; said at 10:00:30,
            // 9:59 is early but 9:59:45 is not.
            time.candidate.hasClock -> last.isBefore(said.minusMinutes(SAID_TOLERANCE_MINUTES))
            else -> last.toLocalDate().isBefore(said.toLocalDate())
        }
    }

    /** The due moment from the first clock, or else the first time. */
    private fun dueOf(
        times: List<TodoPrompt.Time>,
        tentative: Boolean,
        policy: TimePolicy,
    ): Due? {
        // The main time is the first with a clock, else the first time; no times means no due.
        val main = times.firstOrNull { it.candidate.hasClock } ?: times.firstOrNull() ?: return null
        // The phrase joins all the times, while the moment and precision come from the main one.
        return Due(
            at = momentOf(main.candidate, policy),
            precision = main.candidate.precision,
            phrase = times.joinToString(" ") { it.candidate.phrase },
            tentative = tentative || times.any { t -> t.candidate.confidence < LOW_CONFIDENCE },
            said = main.line.spokenAt,
        )
    }

    /** A date without a clock or part of day is set to the policy's date-only hour. */
    private fun momentOf(
        candidate: TimeCandidate,
        policy: TimePolicy,
    ): ZonedDateTime {
        // Clocks and parts of day keep their own moment.
        if (candidate.hasClock || candidate.precision == TimePrecision.PART_OF_DAY) return candidate.at

        // The hour is clamped, so a policy hour of 25 becomes 23.
        val hour =
            policy.dateOnlyHour
                .coerceIn(0, 23)
        // The date's time of day is replaced by the hour with zero minutes.
        return candidate.at.with(LocalTime.of(hour, 0))
    }

    // The model's capture word is read trimmed and in any case; anything else, or null, is
    // INFERRED.
    private fun captureOf(value: String?): TodoCapture =
        when (value?.trim()?.lowercase()) {
            "explicit" -> TodoCapture.EXPLICIT
            "commitment" -> TodoCapture.COMMITMENT
            "asked_by_other", "asked" -> TodoCapture.ASKED_BY_OTHER
            else -> TodoCapture.INFERRED
        }

    /** Counts the drafts dropped, by reason, and applies the checks that drop them. */
    private inner class Dropped {
        /**
         * Counts are only read by log.
         */
        private val counts = mutableMapOf<Why, Int>()

        /**
         * Generic so that it can close an elvis of any nullable type; it always returns null.
         */
        fun <T> drop(why: Why): T? {
            counts[why] = (counts[why] ?: 0) + 1
            return null
        }

        fun isNew(
            draft: Draft,
            known: List<Known>,
        ): Boolean = known.none(draft::repeats) || refuse(Why.ALREADY_NOTED)

        /**
         * Counts the reason and returns false, so callers can return its result directly.
         */
        private fun refuse(why: Why): Boolean {
            drop<Unit>(why)
            return false
        }

        /**
         * Checks run in a fixed order, and only the first failing one is counted.
         */
        fun keeps(
            draft: Draft,
            window: TodoPrompt.Window,
            spoken: String?,
            checks: AnswerChecks,
            smallModel: Boolean,
        ): Boolean {
            // The answer checks are run once and their result is used twice below.
            val drop = checks.dropOf(draft.text)
            // Text in another script is refused before any prompt echo is considered.
            if (drop == AnswerDrop.OTHER_SCRIPT) return refuse(Why.WRITTEN_IN_ANOTHER_SCRIPT)

            // Text naming a prompt field counts as echoing the prompt.
            if (TodoGate.namesField(draft.text)) return refuse(Why.ECHOES_PROMPT)
            when (drop) {
                AnswerDrop.PROMPT -> return refuse(Why.ECHOES_PROMPT)
                AnswerDrop.RULES -> return refuse(Why.ECHOES_RULES)
                else -> Unit
            }
            // Text describing the transcript rather than a task is refused.
            if (TodoGate.describesText(draft.text)) return refuse(Why.DESCRIBE_THE_TEXT)

            // Spotted drafts skip this check; their times are handled by the spotter.
            if (!draft.spotted && isOnlyATime(draft)) return refuse(Why.ONLY_A_TIME)

            // Grounds are the cited lines with their continued neighbours and any outside sources.
            val grounds = groundsOf(draft, window)
            // The evidence is what was said, or the draft text, as evidenceOf chooses.
            if (!TodoGrounding.isGrounded(evidenceOf(draft, grounds, spoken), grounds)) {
                return refuse(Why.NOT_IN_SEGMENT)
            }
            /** Spotted drafts and timed appointments are never taken for headings. */
            val mayHead = !draft.spotted && !(draft.appointment && draft.due != null)
            // Greetings are refused for every draft, headings only where mayHead allows.
            if (TodoGate.isGreeting(draft.text) || (mayHead && TodoGate.isHeading(draft.text))) {
                return refuse(Why.HEADING_OR_GREETING)
            }
            // Malayalam grounds need a cue in the quoted clause; for the small model the cue check
            // is strict.
            if (LanguageDetector.isMalayalam(grounds)) {
                val clause = MalayalamTodoCues.quotedClause(draft.said, grounds)
                // Ideas are checked only for an idea cue and skip the action check.
                if (draft.idea) {
                    if (smallModel && !MalayalamTodoCues.holdsIdea(clause)) return refuse(Why.NO_MALAYALAM_IDEA)
                    return true
                }
                // A non-appointment must name an action whatever the model is.
                if (!draft.appointment && !TodoGate.namesAction(draft.text)) return refuse(Why.NO_ACTION)
                if (smallModel && !MalayalamTodoCues.holds(clause)) return refuse(Why.NO_MALAYALAM_CUE)
            }
            // Passing every check keeps the draft.
            return true
        }

        /** Whether nothing is left of the text once the times of its lines are cut. */
        private fun isOnlyATime(draft: Draft): Boolean =
            draft.sources
                .flatMap { it.candidates }
                .map(TimeCandidate::phrase)
                .distinct()
                .let { phrases -> phrases.isNotEmpty() && TodoTexts.clean(draft.text, *phrases.toTypedArray()) == null }

        /**
         * Adds the draft unless this session already has, or has found, the
         * same words as the other kind (idea or not); of two found, the
         * stronger is kept.
         */
        fun addUnlessOtherKind(
            found: MutableList<Draft>,
            draft: Draft,
            ownKnown: List<Known>,
        ) {
            if (ownKnown.any { (it.todo.status == TodoStatus.IDEA) != draft.idea && TodoTexts.saysSame(it.key, draft.key) }) {
                drop<Unit>(Why.SAME_AS_ANOTHER)
                return
            }

            // Found drafts of the same kind are merged by add instead.
            val other = found.indexOfFirst { it.idea != draft.idea && TodoTexts.saysSame(it.key, draft.key) }
            // With no conflict of kind, add merges or appends as usual.
            if (other < 0) return this@ExtractTodosUseCase.add(found, draft)

            // The conflict is counted even when the new draft replaces the old one.
            drop<Unit>(Why.SAME_AS_ANOTHER)
            if (strength(draft) > strength(found[other])) {
                found.removeAt(other)
                this@ExtractTodosUseCase.add(found, draft)
            }
        }

        /** An open todo over an idea, an idea over a suggestion. */
        private fun strength(draft: Draft): Int = if (draft.idea) 1 else if (draft.open) 2 else 0

        /**
         * Reasons are written in LOG_ORDER; reasons with no count are skipped.
         */
        fun log(sessionId: String) {
            for (why in LOG_ORDER) {
                counts[why]?.let { foundLog.dropped(sessionId, it, why) }
            }
        }
    }

    private class Known(
        val todo: Todo,
        val key: TodoTexts.Key,
    )

    // A model item together with the window time it chose.
    private class Pick(
        val item: TodoAnswer.Item,
        val time: TodoPrompt.Time?,
    ) {
        /**
         * An item is an appointment only when its kind reads "appointment" in any case.
         */
        val appointment: Boolean = item.kind.equals("appointment", ignoreCase = true)

        companion object {
            /** Ideas carry no time. */
            fun of(
                item: TodoAnswer.Item,
                window: TodoPrompt.Window,
            ): Pick =
                Pick(
                    item = item,
                    time = if (item.idea) null else item.time?.let(window::time),
                )
        }
    }

    // position is the source line's index and offset the first mention in that line; together they
    // set the final order.
    private data class Draft(
        val position: Int,
        val offset: Int,
        val text: String,
        val key: TodoTexts.Key,
        val appointment: Boolean,
        val capture: TodoCapture,
        val due: Due?,
        val sources: List<TodoPrompt.Line>,
        /** Found by the spotter rather than only by the model. */
        val spotted: Boolean = false,
        val weakTime: Boolean = false,
        val heldBreak: Boolean = false,
        val idea: Boolean = false,
        /** What the model quoted as said, if anything. */
        val said: String? = null,
        val ungated: Boolean = false,
    ) {
        val open: Boolean get() = capture == TodoCapture.EXPLICIT || capture == TodoCapture.COMMITMENT

        /**
         * Lines are compared by identity, the same way as elsewhere.
         */
        fun sharesSegment(other: Draft): Boolean = sources.any { line -> other.sources.any { it === line } }

        /** Same moment, and a thing of the model's words is one of these words or inside one. */
        fun isRewordedBy(model: Draft): Boolean {
            // Both drafts need a due, and the moments must be equal.
            val mine = due ?: return false
            val theirs = model.due ?: return false
            if (!mine.at.isEqual(theirs.at)) return false

            val things = thingsOf(key)
            return thingsOf(model.key).any { base -> things.any { thing -> thing == base || isInside(thing, base) } }
        }

        /** Folds a modelled draft into this spotted one. */
        fun withModel(
            model: Draft,
            ownWords: Boolean = false,
        ): Draft {
            // The model's words replace the spotted ones only when asked for, when they hold no
            // sentence break and when they are no longer in words.
            val words = when {
                !ownWords && !model.heldBreak && model.wordCount <= wordCount -> model
                else -> this
            }
            // A missing due on either side takes the other.
            val mine = due
            val theirs = model.due
            val kept =
                when {
                    mine == null -> theirs
                    theirs == null -> mine
                    // A weak spotted time gives way to a finer model time on the same day and
                    // moment.
                    weakTime && theirs.fits(mine) && theirs.rank > mine.rank -> theirs
                    else -> mine.hedgedBy(theirs)
                }
            // The earlier line gives the position; on the same line the spotted offset stays.
            val earlier = if (model.position < position) model else this
            // The result is always spotted; said, heldBreak and ungated are not carried over, and
            // an idea never gets a due or the appointment flag.
            return Draft(
                position = earlier.position,
                offset = earlier.offset,
                text = words.text,
                key = words.key,
                appointment = !idea && (appointment || model.appointment),
                capture = if (!open && model.open) model.capture else capture,
                due = if (idea) null else kept,
                sources = (sources + model.sources).distinct(),
                spotted = true,
                weakTime = weakTime && kept === mine,
                idea = idea,
            )
        }

        /**
         * Words are counted by single spaces.
         */
        private val wordCount: Int get() = text.split(' ').size

        /**
         * Only open drafts change.
         */
        fun asSuggestion(): Draft = if (open) copy(capture = TodoCapture.INFERRED) else this

        /**
         * An idea has no due, is never an appointment and has an inferred capture.
         */
        fun asIdea(): Draft = copy(appointment = false, capture = TodoCapture.INFERRED, due = null, idea = true)

        /** An open todo; a cue overrides the capture unless it is explicit. */
        fun asTodo(cue: TodoCapture?): Draft =
            copy(capture = if (cue != null && capture != TodoCapture.EXPLICIT) cue else capture, idea = false)

        /** Whether this draft repeats a known todo. */
        fun repeats(known: Known): Boolean {
            val todo = known.todo

            /** Drafts from the same segments are compared loosely. */
            if (sources.any { it.segment.id in todo.sourceSegmentIds }) {
                // Spotted drafts use isWithin, and model drafts use isRepeat.
                return if (spotted) TodoTexts.isWithin(known.key, key) else TodoTexts.isRepeat(known.key, key)
            }

            // Ideas are compared only with known ideas.
            if (idea) return todo.status == TodoStatus.IDEA && TodoTexts.isDuplicate(known.key, key)
            if (!todo.isPending() || !TodoTexts.isDuplicate(known.key, key)) return false
            /** An open todo is not a repeat of a suggestion. */
            if (open && todo.status == TodoStatus.SUGGESTED) return false
            // Without a due, the draft is a repeat; with one, it is a repeat only if the due adds
            // nothing.
            return due?.addsNothingTo(todo.dueAt, todo.dueHasTime) ?: true
        }

        /**
         * Same kind, repeated words, and dues that fit when both have one.
         */
        fun isSameTodo(other: Draft): Boolean =
            idea == other.idea && TodoTexts.isRepeat(key, other.key) &&
                (due == null || other.due == null || due.fits(other.due))

        fun mergedWith(other: Draft): Draft {
            val mine = due
            val theirs = other.due
            val merged =
                when {
                    // A missing due takes the other side's.
                    mine == null -> theirs
                    theirs == null -> mine
                    // A finer precision wins outright.
                    theirs.rank > mine.rank -> theirs
                    // At equal rank, the due stays tentative only if both are.
                    mine.rank <= theirs.rank -> mine.confirmedBy(theirs)
                    else -> mine
                }
            // The fuller words are those whose key has more words; ties keep this draft.
            val fuller = if (other.key.words.size > key.words.size) other else this
            // The earlier position wins, then the earlier offset.
            val earlier =
                if (other.position < position || (other.position == position && other.offset < offset)) other else this
            // weakTime and ungated survive only when both drafts had them.
            return Draft(
                position = earlier.position,
                offset = earlier.offset,
                text = fuller.text,
                key = fuller.key,
                appointment = appointment || other.appointment,
                capture = if (other.open && !open) other.capture else capture,
                due = merged,
                sources = (sources + other.sources).distinct(),
                spotted = spotted || other.spotted,
                weakTime = weakTime && other.weakTime,
                heldBreak = fuller.heldBreak,
                idea = idea,
                ungated = ungated && other.ungated,
            )
        }

        fun toTodo(
            id: String,
            sessionId: String,
            at: Long,
        ): Todo {
            // An appointment without a due is stored as a task.
            val kind = if (appointment && due != null) TodoKind.APPOINTMENT else TodoKind.TASK
            // Ideas become IDEA, open drafts OPEN and the rest SUGGESTED; a tentative due makes it
            // TENTATIVE.
            return Todo(
                id = id,
                sessionId = sessionId,
                text = text,
                kind = kind,
                status = if (idea) TodoStatus.IDEA else if (open) TodoStatus.OPEN else TodoStatus.SUGGESTED,
                certainty = if (due?.tentative == true) TodoCertainty.TENTATIVE else TodoCertainty.CONFIRMED,
                capture = capture,
                dueAt = due?.at?.toInstant()?.toEpochMilli(),
                dueHasTime = due?.hasClock == true,
                timePhrase = due?.phrase,
                remindAt = due?.remindAt(appointment = kind == TodoKind.APPOINTMENT)?.toInstant()?.toEpochMilli(),
                sourceSegmentIds = sources.sortedBy { it.position }.map { it.segment.id },
                createdAt = at,
                updatedAt = at,
            )
        }
    }

    // A resolved due moment with its precision, spoken phrase, tentativeness and the time it was
    // said.
    private class Due(
        val at: ZonedDateTime,
        val precision: TimePrecision,
        val phrase: String,
        val tentative: Boolean,
        /** When the time was spoken. */
        val said: ZonedDateTime,
    ) {
        /**
         * Only EXACT precision counts as a clock.
         */
        val hasClock get() = precision == TimePrecision.EXACT

        /**
         * Precision as a number; higher is finer, and it decides which due wins a merge.
         */
        val rank: Int
            get() =
                when (precision) {
                    TimePrecision.EXACT -> 3
                    TimePrecision.PART_OF_DAY -> 2
                    TimePrecision.DAY -> 1
                    TimePrecision.DAYS_RANGE -> 0
                }

        /** Same day, and the same moment where both have a clock. */
        fun fits(other: Due): Boolean =
            at.toLocalDate() == other.at.toLocalDate() &&
                (!hasClock || !other.hasClock || at.isEqual(other.at))

        /** Whether this due tells nothing beyond a known todo's due. */
        fun addsNothingTo(
            dueAt: Long?,
            dueHasTime: Boolean,
        ): Boolean {
            if (dueAt == null) return false

            // The known due is read in this due's zone before comparing dates.
            val known = Instant.ofEpochMilli(dueAt).atZone(at.zone)
            // A different date always adds something.
            if (known.toLocalDate() != at.toLocalDate()) return false
            return when (precision) {
                // A clock adds nothing only when the known due has a time at the same instant.
                TimePrecision.EXACT -> dueHasTime && known.isEqual(at)
                // A part of day adds nothing when the known due has a time or falls on the same
                // instant.
                TimePrecision.PART_OF_DAY -> dueHasTime || known.isEqual(at)
                // A day or a range of days adds nothing on the same date.
                TimePrecision.DAY, TimePrecision.DAYS_RANGE -> true
            }
        }

        /**
         * A timed appointment is reminded an hour ahead, falling back to the
         * time itself; no reminder before the time was said.
         */
        fun remindAt(appointment: Boolean): ZonedDateTime? {
            // Clocks and parts of day count as timed.
            val timed = hasClock || precision == TimePrecision.PART_OF_DAY
            val remind =
                when {
                    // A timed appointment is reminded one hour ahead.
                    appointment && timed -> at.minusHours(APPOINTMENT_LEAD_HOURS)
                    else -> at
                }
            // Only clocked dues may fall back to the time itself.
            val candidates = if (hasClock) listOf(remind, at) else listOf(remind)
            // The first moment not before it was said wins; an appointment at 15:00 said at 14:30
            // reminds at 15:00, and otherwise the result may be null.
            return candidates.firstOrNull { moment -> !moment.isBefore(said) }
        }

        /**
         * Keeps this due, now tentative only if the other is too.
         */
        fun confirmedBy(other: Due): Due = Due(at, precision, phrase, tentative && other.tentative, said)

        /**
         * The other's tentativeness counts only at the same instant.
         */
        fun hedgedBy(other: Due): Due = Due(at, precision, phrase, tentative || (other.tentative && other.at.isEqual(at)), said)
    }

    // Shared limits, the order of the drop log, and zone parsing.
    companion object {
        /**
         * Any time below this confidence makes the due tentative.
         */
        const val LOW_CONFIDENCE = 0.5f

        /** How many lines a picked time may lie from a cited line. */
        const val MAX_TIME_DISTANCE = 1
        /**
         * The answer budget for windows that are not quoted.
         */
        private const val MAX_TOKENS = 768
        private const val MAX_TOKENS_QUOTED = 1024
        /**
         * At most three suggestions per session, counting those already stored.
         */
        private const val MAX_SUGGESTIONS = 3
        /**
         * A clock may lie this much before it was said and still count.
         */
        private const val SAID_TOLERANCE_MINUTES = 1L

        /**
         * How far ahead a timed appointment is reminded.
         */
        const val APPOINTMENT_LEAD_HOURS = 1L

        /**
         * The order in which drop counts are logged; a reason missing from this list is never
         * logged.
         */
        private val LOG_ORDER =
            listOf(
                Why.OVER_LIMIT,
                Why.NO_SEGMENT,
                Why.NO_TEXT,
                Why.ONLY_A_TIME,
                Why.NO_USABLE_TIME,
                Why.WRITTEN_IN_ANOTHER_SCRIPT,
                Why.ECHOES_PROMPT,
                Why.ECHOES_RULES,
                Why.DESCRIBE_THE_TEXT,
                Why.NOT_IN_SEGMENT,
                Why.HEADING_OR_GREETING,
                Why.NO_ACTION,
                Why.NO_MALAYALAM_CUE,
                Why.NO_MALAYALAM_IDEA,
                Why.QUESTION,
                Why.TOO_SHORT,
                Why.CUT_OFF,
                Why.UNCUED_COPY,
                Why.ALREADY_NOTED,
                Why.SAME_AS_ANOTHER,
            )

        /** The given zone, or the system default when it is missing or invalid. */
        fun zoneOf(zoneId: String?): ZoneId =
            zoneId?.let {
                // A null id skips the parse and takes the default as well.
                try {
                    ZoneId.of(it)
                } catch (e: DateTimeException) {
                    // An id that cannot be parsed falls back to the system default.
                    null
                }
            } ?: ZoneId.systemDefault()
    }
}

/**
 * An open item or a fresh suggestion, the two states whose job is still to happen.
 */
internal fun Todo.isPending() =
    status == TodoStatus.OPEN || status == TodoStatus.SUGGESTED

/**
 * The words of a spoken line that name what is being agreed to, with the verb
 * dropped out. The verb is taken off from either end of the line: an English
 * to-do verb leads it, a German infinitive closes it ("den anruf anrufen").
 */
internal fun thingsOf(key: TodoTexts.Key): Set<String> {
    // Empty pieces are dropped so that doubled or edge spaces leave no blank first or last word.
    val said = key.allWords.split(' ').filter { it.isNotEmpty() }
    val verb = when {
        // The English check goes first, so a line that also ends in "-en" loses only its leading
        // verb.
        said.firstOrNull()?.let(ExplicitTodoSpotter::isTodoVerb) == true -> said.first()
        // The length bar keeps short words such as "den" from being taken as the verb; the regex
        // has to match the whole word.
        said.lastOrNull()?.let { it.length > 3 && it.matches(GERMAN_INFINITIVE) } == true -> said.last()
        else -> null
    }
    // An English particle is the other half of a verb ("call back", "pick up"),
    // so without it "call" and "call back" would read as two different things.
    return key.words.filterTo(mutableSetOf()) {
        // Only the one verb word is removed, and words of one or two letters never count as
        // things.
        it != verb && it.length > 2 && it !in VERB_PARTICLES
    }
}

/**
 * The particles an English verb is completed by, read as part of it rather than
 * as things of their own.
 */
private val VERB_PARTICLES =
    setOf("up", "down", "off", "out", "back", "over", "away", "around", "through")

/**
 * Whether either of two normal forms holds the other whole, as long as both are
 * at least four characters long.
 */
internal fun isInside(a: String, b: String): Boolean =
    minOf(a.length, b.length) >= 4 && (a.contains(b) || b.contains(a))

/** A word that ends like a German infinitive. */
private val GERMAN_INFINITIVE = Regex("\\p{L}+(?:en|ern|eln)")
