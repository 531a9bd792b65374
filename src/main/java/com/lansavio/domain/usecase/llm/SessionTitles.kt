package com.lansavio.domain.usecase.llm

import com.lansavio.domain.usecase.mindmap.MindWords

/**
 * What to call a session.
 *
 * Two jobs:
 *
 *  - [written] decides what counts as an answer: the first readable line, with wrapping and labels taken off.
 *  - [clean] decides what is worth keeping of it.
 */
object SessionTitles {
    const val MAX_LENGTH = 60

    /**
     * Why a title was kept or rejected.
     */
    sealed interface Verdict {
        data object Empty : Verdict
        data object Generic : Verdict
        /** Nothing but the kind of text was left once it was cut off the end. */
        data object KindAlone : Verdict
        /** [bySubject] is true when the title was kept only because it matches the subject. */
        data class Kept(val title: String, val bySubject: Boolean = false) : Verdict
    }

    /** The kept title, or null when there is none. */
    fun clean(raw: String?, subject: String? = null): String? {
        val verdict = verdict(raw, subject)
        return (verdict as? Verdict.Kept)?.title
    }

    /**
     * @param subject what the session is about; a title made only of its words is kept even when the rules reject it.
     */
    fun verdict(raw: String?, subject: String? = null): Verdict {
        val written = written(raw) ?: return Verdict.Empty
        val byRules = byRules(written)

        // The rules cannot see that a title repeats the subject's own words.
        if (subject != null && isSaidIn(written, subject)) {
            // bySubject is true only when the rules alone would reject the title. The kind is not
            // cut off here, only the length.
            return Verdict.Kept(shorten(written), bySubject = byRules !is Verdict.Kept)
        }
        return byRules
    }

    /**
     * The title as the model wrote it, minus code fences, a JSON wrapper, markdown, labels and the quotes around it.
     * Null when nothing readable is left.
     */
    fun written(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var text = InsightOutputParser.stripCodeFences(raw.trim())

        // An answer shaped as JSON carries the title in a field.
        if (text.startsWith("{")) {
            // A JSON answer with neither a "title" nor a "titel" field gives null, which the
            // caller reports as Empty.
            text = InsightOutputParser.extractJsonField(text, "title")
                ?: InsightOutputParser.extractJsonField(text, "titel")
                ?: return null
        }

        // Skip label-only lines such as "Title:" whose name follows on the next line.
        val lines = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("```") }
            .toList()
        // If every line is a bare label, the first one is used, and the label pass below may leave
        // nothing of it.
        var title = lines.firstOrNull { !it.endsWith(":") } ?: lines.firstOrNull() ?: return null

        // markdown, then labels: "Title: …", "Title【8】: …", "Thema: «…»".
        title = title.trimStart('#', '>', '-', '*', ' ')
        // Markdown goes first so that "**Title:** Budget" is reduced to "Title: Budget" before
        // LABEL can match it.
        title = title.replace("**", "").replace("__", "")
        title = LABEL.replace(title, "")
        title = TEXT_LABEL.replace(title, "")

        // Quotes are trimmed before and after the punctuation, because in "«Budget»." the period
        // hides the closing quote until it is removed.
        title = title.trim().trim { it in QUOTES || it.isWhitespace() }
        // Trailing punctuation does not belong to the name.
        title = title.trimEnd { it == '.' || it == ':' || it == ';' || it == ',' || it.isWhitespace() }
            .trim { it in QUOTES || it.isWhitespace() }
        title = SPACES.replace(title, " ")
        // Null when no letter or digit is left, for example "—".
        return title.takeIf { WORD.find(it) != null }
    }

    private fun byRules(written: String): Verdict {
        // Cut the kind off the end of the name, then reject what says nothing.
        val title = withoutKindAtEnd(written)
        if (title.isEmpty()) return Verdict.KindAlone
        if (isGeneric(title)) return Verdict.Generic

        // Shortening can leave a kind or nothing but generic words at the end, so check again.
        val cut = withoutKindAtEnd(shorten(title))
        return when {
            cut.isEmpty() -> Verdict.KindAlone
            isGeneric(cut) -> Verdict.Generic
            else -> Verdict.Kept(cut)
        }
    }

    /**
     * Was the title built from what was said in [subject], and from nothing else?
     *
     * It needs at least [MIN_SUBJECT_WORDS] content words, not all of them [NEVER_SAID], and every one of them must
     * be in the subject's vocabulary.
     */
    private fun isSaidIn(title: String, subject: String): Boolean {
        val words = MindWords.words(title).filter { MindWords.isContentWord(it) }
        if (words.size < MIN_SUBJECT_WORDS) return false
        // A title made only of words like "audio transcript" is never kept by the subject, even if
        // the subject contains them.
        if (words.all { it in NEVER_SAID }) return false

        val vocabulary = MindWords.contentStems(subject).toSet()
        // Every content word must belong to the subject's vocabulary. One foreign word makes the
        // match fail.
        return words.all { MindWords.inVocabulary(MindWords.stem(it), vocabulary) }
    }

    /**
     * Strips kind words ("notes", "Aufnahme") from the end of a title; once one is gone, also function words and
     * language names left dangling before it. Returns an empty string unless more than one word is left.
     */
    private fun withoutKindAtEnd(title: String): String {
        var text = title
        var cut = false
        while (true) {
            // LAST_WORD is anchored at the end, so a title ending in any other character, such as
            // "!", is left untouched.
            val last = LAST_WORD.find(text) ?: break
            val word = last.groupValues[1].lowercase()
            val endsWithKind = word in KIND_ENDINGS
            // Function words and language names are cut only after a kind word was removed:
            // "Budget planning in English notes" becomes "Budget planning".
            val dangles = cut && (word in DANGLING || word in LANGUAGES)
            if (!endsWithKind && !dangles) break
            // Cutting at the match start also drops the separators before the word.
            text = text.substring(0, last.range.first)
            cut = true
        }
        // A title with no kind word comes back unchanged, even when it is a single word.
        if (!cut) return text

        // "Team's notes" loses its "'s" as well as "notes", leaving "Team" and then "".
        text = POSSESSIVE_END.replace(text.trimEnd(), "")
        text = text.trimEnd { it.isWhitespace() || it in ".:;,-–—" }
        // One word left is not a title: "Budget notes" becomes "Budget" and then "", which the
        // caller reports as KindAlone.
        return if (WORD.findAll(text).count() > 1) text else ""
    }

    /** True when the title has no word outside [GENERIC_WORDS]. */
    fun isGeneric(title: String): Boolean {
        val words = WORD.findAll(title.lowercase()).map { it.value }.toList()
        // A title with no words at all also counts as generic.
        return words.isEmpty() || words.all { it in GENERIC_WORDS }
    }

    /** Cuts at the last space within [MAX_LENGTH] characters and drops separators left at the end. */
    private fun shorten(title: String): String {
        // Length is counted in UTF-16 chars, not in words.
        if (title.length <= MAX_LENGTH) return title
        // Taking one character past MAX_LENGTH lets a space right after the limit count, so a
        // whole 60-character head survives; with no space at all, substringBeforeLast gives "" and
        // the title is hard-cut at 60.
        val cut = title.take(MAX_LENGTH + 1).substringBeforeLast(' ', "")
        val kept = if (cut.isBlank()) title.take(MAX_LENGTH) else cut
        return kept.trimEnd { it == ',' || it == ';' || it == ':' || it == '-' || it == '–' || it.isWhitespace() }
    }

    /** Words that say nothing about what a session was about. */
    private val GENERIC_WORDS = setOf(
        // English
        "audio", "voice", "recording", "recordings", "recorded", "transcript", "transcripts", "transcription", "transcriptions",
        "summary", "summaries", "summarized", "note", "notes", "memo", "meeting", "meetings", "minutes", "insight", "insights",
        "overview", "analysis", "text", "title", "untitled", "content", "discussion", "conversation", "conversations", "chat",
        "talk", "request", "requests",
        // stopwords and function words
        "a", "an", "the", "of", "and", "for", "on", "about", "this", "my",
        // German function words
        "der", "die", "das", "des", "dem", "den", "ein", "eine", "einer", "eines", "und", "zur", "zum", "von", "vom", "über",
        "mein", "meine",
        // German
        "aufnahme", "aufnahmen", "audioaufnahme", "sprachaufnahme", "sprachaufnahmen", "aufzeichnung", "aufzeichnungen",
        "sprachnotiz", "sprachnotizen", "sprachmemo",
        "transkript", "transkripte", "transkription", "transkriptionen", "audiotranskription",
        "zusammenfassung", "zusammenfassungen", "transkriptionszusammenfassung", "gesprächszusammenfassung",
        "besprechung", "besprechungen", "besprechungsnotizen", "besprechungsprotokoll", "protokoll", "mitschrift",
        "notiz", "notizen", "gespräch", "gesprächs", "gespräche", "unterhaltung", "übersicht", "analyse", "titel",
        "inhalt", "diskussion", "anfrage", "anfragen"
    )

    /** Words naming the kind of text, cut from the end of a title. */
    private val KIND_ENDINGS = setOf(
        // English
        "text", "texts", "recording", "recordings", "note", "notes",
        // German
        "texte", "aufnahme", "aufnahmen", "notiz", "notizen"
    )

    /** Language names left dangling once the kind is cut. */
    private val LANGUAGES = setOf(
        // English
        "malayalam", "english", "german",
        // German
        "englisch", "englische", "englischer", "englischen",
        "deutsch", "deutsche", "deutscher", "deutschen"
    )

    /** The last word of a title, with the separators before it. */
    private val LAST_WORD = Regex("""[\s\-–—:,;]*([\p{L}\p{N}]+)$""")

    /** Function words left dangling at the end once the kind is cut. */
    private val DANGLING = setOf(
        // English
        "of", "the", "a", "an", "about", "in", "on", "for", "from", "with", "and", "to", "at", "by",
        // German
        "der", "die", "das", "des", "dem", "den", "ein", "eine", "einer", "eines", "vom", "zum", "zur",
        "über", "und", "von", "mit", "für", "im", "am", "aus"
    )

    /** Content words a title needs before it can be matched against the subject. */
    private const val MIN_SUBJECT_WORDS = 2

    /**
     * Kind and instruction words that do not by themselves show a title was taken from the subject.
     */
    private val NEVER_SAID = setOf(
        "audio", "recording", "recordings", "transcript", "transcripts", "transcription", "transcriptions",
        "summary", "summaries", "analysis", "analyses", "request", "requests", "text", "texts",
        // German
        "aufnahme", "aufnahmen", "transkript", "transkripte", "transkription", "transkriptionen",
        "zusammenfassung", "zusammenfassungen", "analyse", "analysen", "anfrage", "anfragen", "texte"
    )

    /** Quotes models wrap a name in: straight, curly, low, guillemets, backtick. */
    private const val QUOTES = "\"'`\u201C\u201D\u201E\u201F\u00AB\u00BB\u201A\u2018\u2019\u2039\u203A"

    /**
     * "Title:", "Titel【8】:", "NAME:" and similar labels at the start of a line.
     */
    private val LABEL =
        Regex("""^[^:]{0,40}?\b(?:title|titel|name|topic|subject|thema|betreff|summary|zusammenfassung|transcription|transkription|task|aufgabe)\b[^:]{0,15}[:=]\s*""", RegexOption.IGNORE_CASE)

    private val TEXT_LABEL = Regex("""^\s*(?:text|texte)\s*[:=]\s*""", RegexOption.IGNORE_CASE)

    /** A possessive "'s" left at the end once the kind is cut. */
    private val POSSESSIVE_END = Regex("""['’]s$""")

    /** Letters and digits of any script. */
    private val WORD = Regex("""[\p{L}\p{N}]+""")
    private val SPACES = Regex("""\s+""")
}
