package com.lansavio.domain.language

/**
 * Detects the language of a transcript so a foreign segment can be flagged rather than
 * summarized into a garbled English note.
 *
 * Identifies the fixed set of languages worth flagging (English, German, Malayalam) from the
 * script and from common words, with no model dependency. Anything that can't be confidently
 * identified returns null and is left untouched.
 */
object LanguageDetector {

    const val ENGLISH = "en"
    const val GERMAN = "de"
    const val MALAYALAM = "ml"

    /** A language outside the flagged set. */
    const val OTHER = "other"

    /** Shorter than this is too little signal to call a language confidently. */
    const val MIN_WORDS = 8
    private const val MIN_EVIDENCE = 3
    private const val MIN_LEAD = 2
    private const val MIN_RATIO = 2

    /**
     * Apostrophes are kept inside a token so contractions survive as one word.
     */
    private val NON_WORD = Regex("[^\\p{L}']+")

    // Malayalam script block; marks (vowel signs, halant) are not letters but still count
    // towards Malayalam.
    private val MALAYALAM_BLOCK = 0x0D00..0x0D7F

    // Umlauts and ß occur in German but essentially never in English.
    private val GERMAN_LETTERS = setOf('ä', 'ö', 'ü', 'ß')

    // Word endings that mark German nouns/verbs rarely found in English.
    private val GERMAN_ENDINGS = listOf("ung", "ungen", "heit", "keit", "lich")

    // English-only elisions: "can't", "we're", "you'll", "we've", "I'm", "they'd".
    private val ENGLISH_CONTRACTIONS = listOf("n't", "'re", "'ll", "'ve", "'m", "'d")

    private val OTHER_LETTERS =
        setOf('à', 'á', 'â', 'ã', 'å', 'æ', 'ç', 'è', 'é', 'ê', 'ë', 'ì', 'í', 'î', 'ï', 'ñ', 'ò', 'ó', 'ô', 'õ', 'ø', 'ù', 'ú', 'û', 'ý', 'ÿ', 'ā', 'ă', 'ą', 'ć', 'č', 'ď', 'ē', 'ė', 'ę', 'ě', 'ģ', 'ī', 'į', 'ķ', 'ļ', 'ł', 'ń', 'ņ', 'ň', 'ő', 'ř', 'ś', 'ş', 'š', 'ș', 'ț', 'ť', 'ū', 'ů', 'ű', 'ų', 'ź', 'ż', 'ž')

    // High-frequency words of those languages — cheap, model-free signal that distinguishes
    // prose from a stray loanword. Deliberately small; unknowns simply abstain.
    private val OTHER_WORDS = setOf(
        // French
        "le", "les", "une", "et", "est", "que", "qui", "pas", "nous", "vous", "sur", "avec", "dans", "ce", "cette", "sont", "mais", "elle", "ils", "leur", "il", "au", "aux", "c'est", "j'ai",
        // Spanish
        "el", "los", "las", "y", "por", "para", "una", "muy", "pero", "como", "del", "lo", "su", "sus", "porque", "cuando", "eso", "esto",
        // Italian
        "che", "di", "sono", "della", "anche", "molto", "questo", "gli",
        // Portuguese
        "os", "uma", "mas", "muito", "isso",
        // Dutch
        "het", "een", "niet", "zijn", "maar", "ook", "heb", "naar", "voor", "moet",
        // Swedish / Norwegian / Danish
        "att", "det", "som", "jag", "inte", "har", "og", "ikke", "jeg",
        // Polish
        "jest", "jak", "tak", "ale", "czy", "dla",
        // Czech
        "jsem", "ani", "aby",
        // Croatian / Serbian / Bosnian
        "kako", "ali",
        // Finnish
        "mutta", "kun", "niin",
        // Hungarian
        "az", "hogy", "nem", "egy", "vagy",
        // Romanian
        "este", "cu", "pe",
    )

    fun detect(text: String): String? {
        // Malayalam is checked before the word count, so even a short Malayalam fragment is
        // flagged and MIN_WORDS never applies to it.
        if (isMalayalam(text)) return MALAYALAM

        val words = words(text)
        if (words.size < MIN_WORDS) return null

        var english = 0
        var german = 0
        for (word in words) {
            when (cue(word)) {
                ENGLISH -> english++
                GERMAN -> german++
            }
        }

        val lead = maxOf(english, german)
        val other = minOf(english, german)
        // All three tests must pass. For example, 6 English to 2 German cues decides, and so does
        // 4 to 2, but 3 to 2 fails the lead test and returns null.
        val decided = lead >= MIN_EVIDENCE &&
            lead - other >= MIN_LEAD &&
            lead >= other * MIN_RATIO
        if (!decided) return null
        // A tie can't reach here because the lead test requires a gap of at least 2.
        return if (english > german) ENGLISH else GERMAN
    }

    internal fun isMalayalam(text: String): Boolean {
        var malayalam = 0
        var other = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Advancing by charCount reads a surrogate pair as one code point rather than two
            // halves.
            i += Character.charCount(cp)
            when {
                // Vowel signs and halant only count here, so a Malayalam word isn't undercounted.
                // Empty or letterless text gives 0 > 0, which is false.
                cp in MALAYALAM_BLOCK && (Character.isLetter(cp) || isMark(cp)) -> malayalam++
                Character.isLetter(cp) -> other++
            }
        }
        // Most letters are Malayalam.
        return malayalam > other
    }

    /**
     * True when the text is a language the app can't read cleanly: prose from a script it
     * doesn't know (Chinese, Greek, Thai, Arabic…) or a Latin-script language outside English
     * and German. English, German and Malayalam return false.
     */
    fun isOtherLanguage(text: String): Boolean {
        if (isMalayalam(text)) return false

        // The script test runs before the word count because a run of letters with no spaces
        // splits into a single word and would never reach MIN_WORDS.
        if (isInOtherScript(text)) return true

        val words = words(text)
        if (words.size < MIN_WORDS) return false

        var english = 0
        var german = 0
        var other = 0
        for (word in words) {
            val foreign = word in OTHER_WORDS || word.any { it in OTHER_LETTERS }
            when {
                // Foreign evidence wins over cue, so a word that is listed as foreign or carries a
                // foreign letter is never also counted as English or German.
                foreign -> other++
                cue(word) == ENGLISH -> english++
                cue(word) == GERMAN -> german++
            }
        }
        val lead = maxOf(english, german)
        // With the same thresholds as detect, 6 foreign words against a lead of 2 qualifies, but 5
        // against 3 fails the gap test.
        return other >= MIN_EVIDENCE && other - lead >= MIN_LEAD && other >= lead * MIN_RATIO
    }

    private fun isInOtherScript(text: String): Boolean {
        var latin = 0
        var other = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (!Character.isLetter(cp)) continue
            when (Character.UnicodeScript.of(cp)) {
                // Malayalam letters sit on the Latin side so a partly Malayalam transcript isn't
                // reported as a foreign script.
                Character.UnicodeScript.LATIN, Character.UnicodeScript.MALAYALAM -> latin++
                else -> other++
            }
        }
        return other > latin
    }

    /**
     * Character.getType returns an Int while the mark constants are Bytes, hence the conversion.
     */
    private fun isMark(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
        Character.NON_SPACING_MARK,
        Character.COMBINING_SPACING_MARK,
        Character.ENCLOSING_MARK,
        -> true
        else -> false
    }

    /**
     * Curly apostrophes are normalised so "can’t" matches "can't". Edge apostrophes are trimmed so
     * quoted words still match the lists. Fragments without a letter are dropped, including
     * digits, which NON_WORD already splits away.
     */
    internal fun words(text: String): List<String> =
        text.lowercase()
            .replace('’', '\'')
            .split(NON_WORD)
            .map { it.trim('\'') }
            .filter { word -> word.any { it.isLetter() } }

    private fun cue(word: String): String? = when {
        word in ENGLISH_WORDS -> ENGLISH
        word in GERMAN_WORDS -> GERMAN
        word.any { it in GERMAN_LETTERS } -> GERMAN
        // The length floor keeps short English words such as "young" from counting as German.
        word.length >= 6 && GERMAN_ENDINGS.any { word.endsWith(it) } -> GERMAN
        '\'' in word && ENGLISH_CONTRACTIONS.any { word.endsWith(it) } -> ENGLISH
        else -> null
    }

    // The discriminative markers of each language.
    internal val ENGLISH_WORDS = setOf(
        "a", "about", "after", "again", "all", "and", "any", "anything", "are", "aren't",
        "as", "at", "be", "because", "been", "before", "being", "both", "but", "by",
        "can", "can't", "could", "couldn't", "did", "didn't", "do", "does", "doesn't",
        "doing", "don't", "down", "each", "every", "for", "from", "get", "going", "gonna",
        "got", "had", "has", "have", "haven't", "he", "he's", "here", "him", "his", "how",
        "i", "i'd", "i'll", "i'm", "i've", "if", "into", "is", "isn't", "it", "it's",
        "its", "just", "know", "let's", "like", "many", "me", "more", "much", "my", "no",
        "not", "now", "of", "off", "on", "once", "one", "only", "or", "other", "our",
        "out", "over", "really", "she", "should", "some", "something", "such", "than",
        "that", "that's", "the", "their", "them", "then", "there", "there's", "these",
        "they", "they're", "this", "those", "through", "to", "too", "until", "up", "us",
        "very", "want", "we", "we're", "well", "were", "what", "what's", "when", "where",
        "which", "while", "who", "why", "with", "won't", "would", "wouldn't", "yeah",
        "yes", "you", "you're", "your",
    )

    internal val GERMAN_WORDS = setOf(
        "aber", "alle", "allem", "allen", "aller", "alles", "als", "auch", "auf", "aus",
        "bei", "beim", "bin", "bis", "bist", "da", "damit", "dann", "das", "dass", "daß",
        "dein", "deine", "dem", "den", "denn", "der", "des", "dich", "die", "dies",
        "diese", "diesem", "diesen", "dieser", "dieses", "dir", "doch", "dort", "du",
        "durch", "eigentlich", "ein", "eine", "einem", "einen", "einer", "eines", "es",
        "etwas", "euch", "für", "ganz", "gegen", "geht", "genau", "gewesen", "gibt",
        "habe", "haben", "hast", "hat", "hatte", "hätte", "ich", "ihm", "ihn", "ihnen",
        "ihr", "ihre", "im", "immer", "ins", "ist", "ja", "jetzt", "kann", "kein",
        "keine", "können", "mal", "mehr", "mein", "meine", "mich", "mir", "mit", "muss",
        "müssen", "nach", "nicht", "nichts", "noch", "nun", "nur", "ob", "oder", "ohne",
        "schon", "sehr", "sein", "seine", "sich", "sie", "sind", "soll", "sollen",
        "sondern", "über", "und", "uns", "unser", "unsere", "unter", "viel", "vom",
        "von", "vor", "waren", "weil", "wenn", "wer", "werden", "wie", "wieder", "wir",
        "wird", "wo", "wurde", "würde", "zu", "zum", "zur", "zwischen",
    )
}
