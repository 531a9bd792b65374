package com.lansavio.domain.usecase.llm

/**
 * Tells whether text is mostly written in a script other than Latin or the text's own.
 *
 * How much counts as mostly is [MAX_SHARE].
 *
 * - Without the text's own scripts, every non-Latin word counts as foreign.
 *
 * - With them, any word holding letters of a script that is neither Latin nor the text's own (two or
 *   more letters, or any of an unspaced script) makes the text wrong at once, and short runs of
 *   own-script words count as a single foreign word.
 */
object WrongScript {

    /** Share of foreign words above which the text counts as wrong. */
    const val MAX_SHARE = 0.5

    /**
     * A run of up to this many own-script words counts as one foreign word, as a name would; longer
     * runs count word by word.
     */
    const val MAX_NAME_WORDS = 3

    fun isWrong(text: String): Boolean = isWrong(text, own = null)

    /** [own] are the scripts the text's language is written in, or null when unknown. */
    fun isWrong(text: String, own: Set<Character.UnicodeScript>?): Boolean {
        var latin = 0
        var foreign = 0
        // Own-script words since the last Latin or unspaced word — see MAX_NAME_WORDS.
        var run = 0
        fun endRun() {
            // A run of 1 to 3 words adds 1, a run of 4 adds 4, and an empty run adds nothing.
            foreign += if (run in 1..MAX_NAME_WORDS) 1 else run
            run = 0
        }

        for (match in WORD.findAll(text)) {
            // Words with no letter of a real script, such as bare numbers, are skipped, so they
            // neither count nor end a run.
            val word = Word.of(match.value) ?: continue
            // Letters of a script that is neither Latin nor the text's own make the text wrong at once.
            if (own != null) {
                // Checked before the dominant script, so even a mostly Latin word holding two such
                // letters returns true.
                val wrong = word.letters
                    .any { (script, letters) ->
                        script !in own && script != Character.UnicodeScript.LATIN &&
                            (letters >= 2 || script in UNSPACED)
                    }
                if (wrong) return true
            }
            if (word.script == Character.UnicodeScript.LATIN) {
                endRun()
                latin++
                continue
            }
            // Unspaced scripts count by letter, since their words are not split by spaces.
            when {
                // With [own] set, a single-letter word of another spaced script matches no branch,
                // so it neither counts nor ends a run.
                word.script in UNSPACED -> {
                    endRun()
                    // Every unspaced letter counts, so a four-letter Han word adds 4; its Latin
                    // letters are not counted.
                    foreign += word.letters.filterKeys { it in UNSPACED }.values.sum()
                }
                own == null -> foreign++
                // Own-script words gather into a run — see MAX_NAME_WORDS.
                word.script in own -> run++
            }
        }
        // Closes the run still open at the end of the text.
        endRun()

        // Exactly half is not wrong: 2 foreign and 2 Latin give 2 > 2, false. Text with no counted
        // words gives 0 > 0, false.
        return foreign > (foreign + latin) * MAX_SHARE
    }

    /** The non-Latin scripts of [text]'s letters. */
    fun scriptsOf(text: String): Set<Character.UnicodeScript> {
        val scripts = HashSet<Character.UnicodeScript>()
        var i = 0
        while (i < text.length) {
            // Code points rather than chars, so letters outside the BMP are read whole and
            // classified once.
            val code = text.codePointAt(i)
            i += Character.charCount(code)
            if (!Character.isLetter(code)) continue
            val script = Character.UnicodeScript.of(code)
            if (script != Character.UnicodeScript.LATIN && script !in NO_SCRIPT) scripts.add(script)
        }
        return scripts
    }

    /** Scripts that tell nothing about which writing system a letter belongs to. */
    private val NO_SCRIPT = setOf(Character.UnicodeScript.COMMON, Character.UnicodeScript.UNKNOWN)

    /** A word's letter counts per script, and the script that dominates it. */
    private class Word(
        val script: Character.UnicodeScript,
        val letters: Map<Character.UnicodeScript, Int>,
    ) {
        companion object {
            fun of(word: String): Word? {
                val letters = HashMap<Character.UnicodeScript, Int>()
                var i = 0
                while (i < word.length) {
                    val code = word.codePointAt(i)
                    i += Character.charCount(code)
                    if (!Character.isLetter(code)) continue
                    val script = Character.UnicodeScript.of(code)
                    if (script !in NO_SCRIPT) letters[script] = (letters[script] ?: 0) + 1
                }
                // The script with the most letters wins; Latin wins ties.
                val script = letters.maxByOrNull {
                    // Doubling leaves room for the Latin bonus: 2 Latin and 2 Cyrillic letters
                    // score 5 against 4, while 3 Cyrillic still beat 2 Latin, 6 against 5.
                    it.value * 2 + (if (it.key == Character.UnicodeScript.LATIN) 1 else 0)
                }?.key
                return script?.let { Word(it, letters) }
            }
        }
    }

    /** Letters, marks, digits, apostrophes and joiners that make up a word. */
    private val WORD = Regex("[\\p{L}\\p{M}\\p{N}'’\\u200C\\u200D]+")

    /** Scripts whose text has no spaces between words. */
    private val UNSPACED = setOf(
        Character.UnicodeScript.HAN,
        Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA,
        Character.UnicodeScript.THAI,
        Character.UnicodeScript.LAO,
        Character.UnicodeScript.KHMER,
        Character.UnicodeScript.MYANMAR,
        Character.UnicodeScript.TIBETAN,
    )
}
