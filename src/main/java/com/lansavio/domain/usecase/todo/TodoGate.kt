package com.lansavio.domain.usecase.todo

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCapture
import com.lansavio.domain.model.TodoKind

/**
 * Decides how each derived to-do surfaces: dropped, suggested, opened or kept as
 * an idea. Also reads passages for cues, headings, greetings and reports.
 */
object TodoGate {

    const val MAX_SUGGESTIONS = 3

    /**
     * The fewest words a to-do may have once leading fillers are dropped.
     * An appointment may have fewer.
     */
    private const val MIN_WORDS = 2

    /** The share of a to-do's words that must appear in the passage for it to count as a copy. */
    private const val COPY_SHARE = 0.9f

    /** How long, relative to the passage, a to-do must be to count as a copy. */
    private const val COPY_LENGTH = 0.6f

    private const val CLAUSE_BREAKS = ""

    /** Whether [text] holds an explicit, commitment or weak cue that its clause does not cancel. */
    fun hasFirstPersonCue(text: String): Boolean =
        CUE_LISTS.any { (kind, phrases) ->
            cuesIn(text, phrases, kind).any { it != Standing.NONE }
        }

    /** Whether any of [phrases] appears as whole words in [text], skipping the words in [BETWEEN]. */
    internal fun says(text: String, phrases: Collection<String>): Boolean {
        val normalized = " ${words(text).filterNot { it in BETWEEN }.joinToString(" ")} "
        return phrases.any { " $it " in normalized }
    }

    /** How strongly the sentences of [source] about [text] cue a to-do, if at all. */
    fun cueCapture(text: String, source: String): TodoCapture? =
        strongCue(sentencesAbout(text.trim(), source))

    private fun strongCue(said: String): TodoCapture? = when {
        cuesIn(said, EXPLICIT_CUES, Kind.EXPLICIT).any { it == Standing.SAID } ->
            TodoCapture.EXPLICIT
        cuesIn(said, COMMITMENT_CUES, Kind.COMMITMENT).any { it == Standing.SAID } ->
            TodoCapture.COMMITMENT
        else -> null
    }

    /** The sentences of [source] about [text], or all of [source] when none are found. */
    private fun sentencesAbout(text: String, source: String) =
        (TodoTexts.sentencesAbout(text, source).joinToString(" ")).ifEmpty { source }

    /** How strongly a cue phrase commits the speaker. */
    private enum class Kind {
        /** "remind me to water the plants". */
        EXPLICIT,
        /** "i need to walk the dog". */
        COMMITMENT,
        /** "i want to walk the dog". */
        WEAK,
    }

    private enum class Standing {
        /** Said outright. */
        SAID,
        /** Said under a condition. */
        CONDITIONAL,
        /** Cancelled by its clause. */
        NONE,
    }

    private val SENTENCE_BREAK = Regex("")

    private val OPENERS = setOf("then", "right", "now", "next", "first", "please", "dann", "", "bitte", "außerdem")

    private val GERMAN_SUBJECTS = setOf("", "", "", "", "", "", "", "")

    private val FILLERS = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
    )

    /** Words a finished to-do does not end on. */
    private val DANGLING = setOf(
        "the", "", "", "", "", "for", "with", "and", "", "but", "when", "that", "this", "these", "", "was", "are",
        "were", "", "", "been", "had", "have", "has", "", "because", "", "", "", "", "", "from", "", "your", "our",
        "their", "his", "her", "its", "very", "", "", "", "", "", "des", "", "eine", "einen", "einem", "einer",
        "", "oder", "aber", "wenn", "dass", "weil", "", "", "sind", "", "", "", "", "", "", "", "", "",
        "mein", "meine", "dein", "deine", "sehr",
    )

    /** Words that are heard but not about the thing heard. */
    private val BETWEEN = setOf("also", "still", "really", "just", "definitely", "actually", "then", "absolutely",
        "auch", "noch", "unbedingt", "dann", "", "wirklich", "", "doch", "")

    private val ENGLISH_NEGATORS = setOf("", "dont", "not", "never", "")

    /** A negation anywhere in the clause cancels the cue. */
    private val GERMAN_NEGATORS = setOf("nicht", "", "niemals", "nichts")

    /** Words saying the task is done already. */
    private val DONE_WORDS = setOf("already", "bereits", "erledigt")

    /** Words before a commitment that cast doubt on it. */
    private val DOUBTS = setOf("not", "never", "", "dont", "doesnt", "didnt", "cant", "doubt", "doubtful", "unsure", "wonder", "wondering", "whether", "unlikely", "hardly", "", "bezweifle", "", "unsicher")
    private val CONDITIONS = setOf("", "unless", "wenn", "falls", "sofern")

    private val SUBJECTS = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    )

    /** Cues that ask outright for a reminder. */
    private val EXPLICIT_CUES = listOf(
        "remind me", "reminder to", "don't forget", "do not forget", "dont forget",
        "note to self", "make sure i", "make sure to",
        "erinnere mich", "erinner mich", "nicht vergessen", "denk daran", "denke daran", "notiz an mich",
    )

    /** Explicit cues in the imperative, which a subject before them cancels. */
    private val IMPERATIVES = setOf("don't forget", "do not forget", "dont forget", "make sure i", "make sure to", "denk daran", "denke daran")
    private val COMMITMENT_CUES = listOf(
        "i need to", "i have to", "i've got to", "i got to", "i must", "", "",
    )

    /** Cues of intention or wish rather than obligation. */
    private val WEAK_CUES = listOf(
        "", "i will", "i'm going to", "i am going to", "i want to", "i should",
        "ich werde", "werde ich", "", "ich möchte", "ich sollte", "ich müsste", "", "",
    )

    /** Each kind of cue with its phrases. */
    private val CUE_LISTS: List<Pair<Kind, List<String>>> = listOf(
        Kind.EXPLICIT to EXPLICIT_CUES,
        Kind.COMMITMENT to COMMITMENT_CUES,
        Kind.WEAK to WEAK_CUES,
    )

    /** Nouns that name a to-do outright. */
    private val NOUN_CUES = listOf("", "todo", "aufgabe")

    /** Words that open a numbered point. */
    private val ENUMERATORS = setOf("first", "firstly", "second", "secondly", "third", "thirdly", "fourth", "fourthly", "fifth", "finally", "lastly",
        "erstens", "zweitens", "drittens", "viertens", "fünftens", "schließlich", "")

    private val SET_OFF = Regex("")

    /** Determiners that can open the subject of a heading. */
    private val ARTICLES = setOf("the", "", "", "our", "", "your", "this", "these", "that", "those",
        "", "", "", "", "", "des", "", "eine", "einen", "einem", "einer",
        "unser", "unsere", "unseren", "unserem", "mein", "meine", "dieser", "diese", "dieses")

    /** Greetings and sign-offs. */
    private val GREETINGS = listOf(
        "see you soon", "see you", "see ya", "", "goodbye", "", "",
        "thank you", "thanks", "good morning", "good evening", "good night", "hello", "", "", "cheers", "take care",
        "auf wiedersehen", "", "", "bis später", "bis morgen", "tschüss", "tschüs", "ciao", "vielen dank", "danke",
        "hallo", "guten morgen", "guten abend", "gute nacht",
    )

    /** Words that may follow a greeting without making it more than one. */
    private val AFTER_GREETING = setOf("next", "", "soon", "later", "tomorrow", "tonight", "then", "all", "everyone", "everybody", "guys", "again",
        "nächste", "nächsten", "woche", "euch", "allen", "alle", "allerseits", "zusammen", "dann", "später", "morgen")

    /** Report subjects that also open ordinary sentences, and so need a telling word after the verb. */
    private val AMBIGUOUS_REPORTED = setOf("recording", "audio", "conversation", "discussion", "segment", "paragraph", "user", "content", "reading", "book", "article", "speech", "summary", "video", "clip", "lecture", "letter", "message")

    /** Only these turn an ambiguous report word into a subject worth catching. */
    private val REPORTS_WHAT = setOf("about", "that", "how", "what", "why", "whether", "who", "whom", "when", "where", "the", "", "",
        "his", "her", "their", "its", "this", "these", "those", "", "", "upon",
        "around", "", "", "some", "many", "several")

    private const val REPORTED = "text|texts|speaker|speakers|recording|transcript|transcription|passage|story|narrator|narration|audio|conversation|discussion|segment|paragraph|author|writer|user|content|reading|excerpt|extract|book|article|poem|speech|summary|video|clip|lecture|letter|message"

    private const val REPORTING = "describes|described|talks|talked|discusses|discussed|mentions|mentioned|says|said|tells|told|explains|explained|narrates|narrated|speaks|spoke|expresses|expressed|recounts|recounted|reflects|reflected|portrays|portrayed|depicts|depicted|recalls|recalled|refers|referred|revolves|centers|centres|focuses|focused|emphasizes|emphasises|argues|argued|states|stated|is about|was about|is a story|is the story"

    /** "The speaker describes ...": a reporting subject, a reporting verb and the word after it. */
    private val REPORTS = Regex(
        "^(?:the|this|that|a|an)?\\s*($REPORTED)\\s+" +
            "(?:(?:also|mainly|mostly|briefly|then|here|clearly|further|again|now|really|first)\\s+)?" +
            "(?:$REPORTING)\\b(?:\\s+([\\p{L}'’]+))?",
        RegexOption.IGNORE_CASE,
    )

    /** A reporting verb with its subject left out: "describes how ...". */
    private val SUBJECTLESS = Regex(
        "^(?:describes|depicts|portrays|narrates|recounts|recalls|tells|talks about|speaks about|discusses|explains|mentions|reflects on|focuses on|centers on|centres on|revolves around|is about|was about|is a story|is the story|beschreibt|erzählt|schildert|handelt von|berichtet|thematisiert)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val ABOUT_FIRST = Regex(
        "^about\\s+(?:a|an|the|his|her|their|its|how|what|why|who|when|life)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val NAMES_A_STORY = listOf(
        Regex("^(?:(?:a|an|the)\\s+)?(?:[\\p{L}'’-]+\\s+){0,3}?(?:story|stories|tale|tales|narrative|retelling|synopsis|depiction|portrayal)\\s+(?:about|of)\\b", RegexOption.IGNORE_CASE),
        Regex("^(?:(?:eine|die|der|das)\\s+)?(?:[\\p{L}'’-]+\\s+){0,3}?(?:geschichte|erzählung)\\s+(?:über|von)\\b", RegexOption.IGNORE_CASE),
    )

    private val DESCRIBING = listOf(
        Regex("^(?:it|this|here)\\s+(?:is about|was about|describes|talks about|tells|discusses|is a story)\\b", RegexOption.IGNORE_CASE),
        Regex(
            "^(?:der|die|das|dieser|diese|dieses|ein|eine)?\\s*" +
                "(?:text|sprecher|sprecherin|redner|rednerin|aufnahme|transkript|abschnitt|geschichte|erzähler|erzählerin|gespräch|nutzer|nutzerin|autor|autorin|buch|artikel|beitrag|brief|nachricht)" +
                "\\s+(?:beschreibt|erzählt|spricht|redet|erwähnt|sagt|handelt|berichtet|schildert|erklärt|behandelt|thematisiert|dreht)\\b",
            RegexOption.IGNORE_CASE,
        ),
        Regex("^(?:es geht (?:hier |darin |dabei )?um|(?:hier|darin|dabei) geht es um)\\b", RegexOption.IGNORE_CASE),
    )

    private val REMINDING = listOf(
        "remind me", "reminder", "don't forget", "do not forget", "dont forget", "remember to", "make sure", "erinnere mich",
        "erinner mich", "erinnerung", "nicht vergessen", "denk daran", "denke daran",
    )

    private val MODALS_TO = setOf("need", "needs", "have", "has", "ought", "want", "wants", "going", "got")
    private val MODALS = setOf("must", "should", "shall", "will", "", "", "you'll", "", "she'll", "they'll", "gotta", "gonna")

    /** Words after a modal that stop it naming an action. */
    private val NO_ACTION_AFTER_MODAL = setOf("", "been", "not", "never", "")
    private val GERMAN_MODALS = setOf("muss", "müssen", "musst", "soll", "sollte", "sollten", "werde", "werden", "möchte", "möchten")

    /** Verbs that open an instruction, besides the to-do verbs. */
    private val ORDER_VERBS = setOf("hand", "withdraw", "deposit", "attend", "complete", "consult", "", "drink", "sleep", "wake", "rest", "pray", "join", "avoid", "wear", "carry", "use", "begin", "continue", "greet", "wish", "clear", "verify", "photocopy", "xerox", "recharge", "top", "claim", "purchase", "boil", "", "soak", "come", "arrive", "remember")
    private val OBJECT_STARTS = setOf("the", "", "", "this", "that", "these", "those", "", "your", "his", "her", "our", "their", "its", "some", "all", "every", "", "them", "", "", "", "", "", "", "", "", "", "", "eine", "einen")

    /** First words that never make an order, even with an object after them. */
    private val NOT_ORDERS = DANGLING + ARTICLES + SUBJECTS + FILLERS + ENUMERATORS + setOf(
        "there", "here", "some", "many", "every",
        "each", "all", "", "not", "very", "", "such", "what", "which", "who",
        "how", "why", "where", "one", "two", "three", "more", "most", "only", "just", "also",
    )

    private val TIME_WORDS = setOf(
        "today", "tomorrow", "tonight", "morning", "afternoon", "evening", "noon", "midnight",
        "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "weekend",
        "", "month", "o'clock", "heute", "morgen", "übermorgen", "abend", "abends", "vormittag",
        "nachmittag", "mittag", "montag", "dienstag", "mittwoch", "donnerstag", "freitag", "samstag",
        "sonntag", "wochenende", "woche", "monat", "",
    )

    private val CLOCK = Regex("")
    private val CLOCK_AFTER = setOf("", "", "", "")
    private val CLOCK_BEFORE = setOf("", "", "", "", "", "")

    private val FIELD: Regex = run {
        val keys = TodoPrompt.KEYS.joinToString("|")
        Regex("" + keys + "" + keys + "", RegexOption.IGNORE_CASE)
    }

    /** Where the item goes: open if spoken first-person, suggested otherwise. */
    fun verdict(todo: Todo, source: String): Verdict =
        verdict(todo.text, todo.kind == TodoKind.APPOINTMENT, todo.dueHasTime, source)

    /**
     * Why the item would not survive: null if it would.
     *
     * [verdict] returns `Verdict.DROP` exactly when this is non-null.
     */
    fun dropReason(
        text: String,
        appointment: Boolean,
        timed: Boolean,
        source: String,
        idea: Boolean = false,
        about: String = text,
    ): DropReason? = judge(text, appointment, timed, source, idea, about).second

    fun verdict(
        text: String,
        appointment: Boolean,
        timed: Boolean,
        source: String,
        idea: Boolean = false,
        about: String = text,
    ): Verdict = judge(text, appointment, timed, source, idea, about).first

    /** The verdict on a to-do and, when it is dropped, why. */
    private fun judge(text: String, appointment: Boolean, timed: Boolean, source: String, idea: Boolean, about: String): Pair<Verdict, DropReason?> {
        val trimmed = text.trim()
        if ('?' in trimmed) return Verdict.DROP to DropReason.QUESTION
        val words = words(trimmed)
        val content = words.dropWhile { it in FILLERS }
        if (content.isEmpty() || (content.size < MIN_WORDS && !appointment)) {
            return Verdict.DROP to DropReason.TOO_SHORT
        }
        // A to-do ending on a dangling word was cut off.
        if (content.last() in DANGLING) return Verdict.DROP to DropReason.CUT_OFF
        // The word lists below are English and German, so a Malayalam passage is not judged by them.
        if (LanguageDetector.isMalayalam(source)) return (if (idea) Verdict.IDEA else Verdict.OPEN) to null

        val said = sentencesAbout(about.trim(), source)
        // An explicit or committed cue said outright opens the to-do at once.
        if (strongCue(said) != null) return Verdict.OPEN to null

        val firstPerson = hasFirstPersonCue(said) || hasFirstPersonCue(trimmed)
        val cued = firstPerson || saysToDo(said) || (appointment && timed)
        val noun = says(said, NOUN_CUES) || says(trimmed, NOUN_CUES)
        val copy = !cued && !noun && isCopy(words, words(said))
        // An uncued copy that itself reads as an idea does not count as one.
        val namesIdea = !copy || !IdeaCues.has(trimmed)
        if (!firstPerson && !timed && !appointment && namesIdea && IdeaCues.has(said)) return Verdict.IDEA to null
        if (idea) return Verdict.IDEA to null
        if (cued) return Verdict.OPEN to null
        if (copy) return Verdict.DROP to DropReason.UNCUED_COPY
        return Verdict.SUGGEST to null
    }

    /** Whether [text] describes a text or recording rather than saying something to do. */
    fun describesText(text: String): Boolean {
        val trimmed = text.trim()
        if (reports(trimmed)) return true
        if (DESCRIBING.any { it.containsMatchIn(trimmed) }) return true
        if (SUBJECTLESS.containsMatchIn(trimmed) || ABOUT_FIRST.containsMatchIn(trimmed)) return true
        val first = words(trimmed).firstOrNull() ?: return false
        // A story named up front, unless the text opens with an action verb.
        return !isActionVerb(first) && NAMES_A_STORY.any { it.containsMatchIn(trimmed) }
    }

    /** Someone saying a thing back, rather than standing behind one. */
    private fun reports(text: String): Boolean {
        val match = REPORTS.find(text) ?: return false
        val subject = match.groupValues[1].lowercase()
        val next = match.groupValues[2]
        if (subject in AMBIGUOUS_REPORTED && next.isNotEmpty()) {
            return next.lowercase() in REPORTS_WHAT || next.first().isUpperCase()
        }
        return true
    }

    /** Whether an event names an activity as well as, or instead of, the place: "Go to gym for all other sessions". */
    fun namesAction(text: String): Boolean {
        val trimmed = text.trim()
        val content = words(trimmed).dropWhile { it in FILLERS || it in OPENERS }
        if (content.isEmpty()) return false
        if (says(trimmed, REMINDING) || hasModal(content) || isOrder(content) || saysToDo(trimmed)) return true
        return hasTime(content) && content.any { isVerb(it) }
    }

    /** Whether [text] names the prompt's fields. */
    fun namesField(text: String) = FIELD.containsMatchIn(text)

    /** Whether a sentence of [source] opens with a to-do verb or ends on an infinitive. */
    fun saysToDo(source: String): Boolean =
        source.split(SENTENCE_BREAK).any { sentence ->
            val tokens = sentence.trim().split(WHITESPACE).filter { it.isNotEmpty() }
            if (tokens.isEmpty() || sentence.trimEnd().endsWith('?')) return@any false
            val lowered = tokens.map { token -> token.lowercase().trim { !it.isLetterOrDigit() } }
            val start = lowered.indexOfFirst { it.isNotEmpty() && it !in FILLERS && it !in OPENERS }
            val verbFirst = start >= 0 && start < tokens.lastIndex && !tokens[start].endsWith(',') &&
                ExplicitTodoSpotter.isTodoVerb(lowered[start])
            val last = tokens.last().trim { !it.isLetter() }
            val infinitiveLast = last.isNotEmpty() && last.first().isLowerCase() &&
                ExplicitTodoSpotter.isInfinitiveWord(last) && lowered.none { it in GERMAN_SUBJECTS }
            verbFirst || infinitiveLast
        }

    /** Whether [words] hold a modal followed by an action, or a German modal with an infinitive at the end. */
    private fun hasModal(words: List<String>): Boolean {
        for (i in words.indices) {
            val next = words.getOrNull(i + 1) ?: break
            if (words[i] in MODALS_TO && next == "" && i + 2 < words.size) return true
            if (words[i] in MODALS && next !in NO_ACTION_AFTER_MODAL) return true
        }
        return words.any { it in GERMAN_MODALS } && ExplicitTodoSpotter.isInfinitiveWord(words.last())
    }

    private fun isOrder(words: List<String>): Boolean {
        val first = words.first()
        if (isActionVerb(first)) return true
        val second = words.getOrNull(1) ?: return false
        // A first word with an object after it reads as an order.
        return second in OBJECT_STARTS && first !in NOT_ORDERS && first.none { it.isDigit() } &&
            !first.endsWith("") && !first.endsWith("") && !first.endsWith("") && !isThirdPerson(first)
    }

    private fun isThirdPerson(word: String) =
        word.length > 3 && word.endsWith("") && !word.endsWith("ss") && !word.endsWith("") && !word.endsWith("")

    private fun hasTime(words: List<String>) =
        words.any { it in TIME_WORDS || CLOCK.matches(it) } ||
            words.zipWithNext().any { (a, b) -> (a.first().isDigit() && b in CLOCK_AFTER) || (a in CLOCK_BEFORE && b.first().isDigit()) }

    /** Whether [word] is or derives from an action verb, or is a modal. */
    private fun isVerb(word: String) =
        isActionVerb(word) || word in MODALS ||
            word.length > 3 && word.endsWith("") && isActionVerb(word.dropLast(1)) ||
            word.length > 4 && word.endsWith("") && isActionVerb(word.dropLast(2))

    /** A to-do verb or an order verb. */
    private fun isActionVerb(word: String) = ExplicitTodoSpotter.isTodoVerb(word) || word in ORDER_VERBS

    /** For each place the cue was spoken, whether the words around it have something to say. */
    private fun cuesIn(
        text: String,
        phrases: List<String>,
        kind: Kind,
    ): List<Standing> {
        return text.split(SENTENCE_BREAK).flatMap { sentence ->
            val said = wordsOf(sentence)
            val spoken = said.indices.filter { said[it].text !in BETWEEN }

            phrases.flatMap { phrase ->
                val words = phrase.split(*charArrayOf())
                (0..spoken.size - words.size)
                    .filter { i -> words.indices.all { j -> said[spoken[i + j]].text == words[j] } }
                    .map { i ->
                        // From the phrase's first word to just past its last.
                        standing(sentence, said, spoken[i], spoken[i + words.lastIndex] + 1, kind, phrase)
                    }
            }
        }
    }

    /** How the clause around one spoken cue bears on it. */
    private fun standing(
        sentence: String,
        said: List<Word>,
        start: Int,
        end: Int,
        kind: Kind,
        phrase: String,
    ): Standing {
        // The cue's clause runs between the nearest breaks before and after it.
        val clauseStart = (start downTo 1).firstOrNull { said[it].breakBefore } ?: 0
        val clauseEnd = (end until said.size).firstOrNull { said[it].breakBefore } ?: said.size
        val before = said.subList(clauseStart, start).map { it.text }
        val after = said.subList(end, clauseEnd).map { it.text }.dropWhile { it in BETWEEN }
        // A question cancels the cue, except a request such as "can you remind me".
        if (sentence.trimEnd().endsWith('?') && (phrase != "remind me" || "you" !in before)) return Standing.NONE
        // A negation or a done word anywhere in the clause cancels it.
        if ((before + after).any { it in GERMAN_NEGATORS || it.startsWith("kein") || it in DONE_WORDS }) return Standing.NONE
        // So does a wish before it.
        if (IdeaCues.wishes(before, phrase == "remind me")) return Standing.NONE
        val conditional = when (kind) {
            Kind.EXPLICIT -> {
                // A negator right before the cue, or a subject before an imperative, cancels it.
                if (before.lastOrNull() in ENGLISH_NEGATORS) return Standing.NONE
                if (phrase in IMPERATIVES && before.any { it in SUBJECTS }) return Standing.NONE
                before.dropWhile { it in FILLERS || it in OPENERS }.firstOrNull() in CONDITIONS
            }
            Kind.COMMITMENT, Kind.WEAK -> {
                // "i have to not ..." is no commitment.
                if (after.firstOrNull() == "not" || after.firstOrNull() == "never") return Standing.NONE
                // A doubt before the cue cancels it.
                if (before.any { it in DOUBTS || it.endsWith("") }) return Standing.NONE
                if (ExplicitTodoSpotter.isTalk(after.joinToString(" "), kind == Kind.WEAK)) {
                    return Standing.NONE
                }
                // A condition anywhere before the cue makes it conditional.
                said.subList(0, start).any { it.text in CONDITIONS }
            }
        }
        return if (conditional) Standing.CONDITIONAL else Standing.SAID
    }

    /** The words of [sentence], each marked if a clause break stands before it. */
    private fun wordsOf(sentence: String): List<Word> {
        val lowered = sentence.lowercase().replace('’', '\'')
        return buildList {
            var from = 0
            WORD.findAll(lowered).forEach { match ->
                val word = match.value.trim(*charArrayOf())
                if (word.isNotEmpty()) {
                    val between = lowered.substring(from, match.range.first)
                    add(Word(word, isNotEmpty() && between.any { it in CLAUSE_BREAKS }))
                    from = match.range.last + 1
                }
            }
        }
    }

    fun isHeadingOrGreeting(text: String) = isHeading(text) || isGreeting(text)

    /** Whether [text] is an enumerated heading rather than an instruction. */
    fun isHeading(text: String): Boolean {
        val words = words(text)
        if (words.isEmpty() || words.first() !in ENUMERATORS) return false
        val rest = words.drop(1)
        // A to-do verb or a closing infinitive after the mark makes it an instruction.
        if (rest.any { ExplicitTodoSpotter.isTodoVerb(it) }) return false
        if (rest.lastOrNull()?.let(ExplicitTodoSpotter::isInfinitiveWord) == true) return false
        // A heading is set off, short, or opens its subject with an article.
        return SET_OFF.containsMatchIn(text) || rest.size <= 1 || rest.first() in ARTICLES
    }

    fun isGreeting(text: String): Boolean {
        val words = words(text)
        if (words.isEmpty()) return false
        val joined = words.joinToString(" ")
        // Match whole words only.
        val greeting = GREETINGS.firstOrNull { joined == it || joined.startsWith("$it ") } ?: return false
        val tail = words.drop(greeting.count { it == ' ' } + 1)
        return tail.all { it in AFTER_GREETING }
    }

    /** Whether [todo] mostly repeats [source] and is nearly as long. */
    private fun isCopy(todo: List<String>, source: List<String>): Boolean {
        if (source.isEmpty()) return false
        val shared = todo.count { it in source.toSet() }
        return shared >= todo.size * COPY_SHARE && (todo.size >= source.size * COPY_LENGTH)
    }

    /** Lower-case word forms, in order and as many times. */
    private fun words(text: String) =
        text.lowercase().replace('’', '\'').split(WORD_BREAK)
            .map { it.trim(*charArrayOf()) }.filter { it.isNotEmpty() }

    private val WORD = Regex("")
    private val WORD_BREAK = Regex("")
    private val WHITESPACE = Regex("")

    /** A word as it was spoken, with whether a clause break stood before it. */
    private class Word(val text: String, val breakBefore: Boolean)

    enum class Verdict { DROP, SUGGEST, OPEN, IDEA }

    /** Why an item was dropped. */
    enum class DropReason { QUESTION, TOO_SHORT, CUT_OFF, UNCUED_COPY }
}
