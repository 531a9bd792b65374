package com.lansavio.domain.usecase.todo

/**
 * What an idea sounds like: saying there should be something, that it would be
 * good, handy or nice to have it. Cues rather than fixed sentences, because an
 * idea is rarely said the same way twice.
 */
internal object IdeaCues {
    /**
     * Plural forms and misspelled forms such as "its should be" are listed as entries of their
     * own, next to the regular ones.
     */
    private val PHRASES = listOf(
        // English.
        "there should be", "there needs to be", "there could be",
        "it should be", "this should be", "that should be", "it's should be", "its should be",
        "which should be",
        "it would be good", "it would be great", "it would be better", "it would be helpful",
        "would be nice", "should be able to", "should have an option", "an option to",
        "we could", "maybe we can", "maybe we could", "what if", "how about",
        "an idea", "my idea", "the idea is", "suggestion", "suggestions", "feature request",
        "the app should", "the screen should", "the system should", "the phone should",
        "the setting should", "lansavio should",
        // German.
        "es sollte", "es müsste", "es wäre gut", "es wäre toll", "es wäre besser",
        "es wäre praktisch", "wäre schön", "man könnte", "man sollte", "wir könnten",
        "vielleicht könnte man", "was wäre wenn", "idee", "ideen", "vorschlag",
        "vorschläge", "sollte es geben",
    )

    /** Words addressing the listener; a line with one of them is no wish. */
    private val LISTENERS = setOf("you", "du")

    /** Modals that turn a request into a wish when they end the words before a cue. */
    private val WISH_MODALS = setOf("could", "should", "would", "might", "can", "may")

    /**
     * [wishes] also calls this on the words before a cue, joined with spaces. With request set,
     * ["it", "could"] is a wish through its closing modal, but ["you", "could"] is not, because a
     * listener word rules the line out.
     */
    fun has(text: String): Boolean =
        TodoGate.says(text, PHRASES)

    /**
     * Whether the words before a cue wish rather than demand: nothing is said to
     * the listener, and either they hold an idea cue themselves or, for a
     * request, they end in one of [WISH_MODALS].
     */
    fun wishes(before: List<String>, request: Boolean): Boolean =
        before.none { it in LISTENERS } && (has(before.joinToString(" ")) ||
            (request && before.lastOrNull() in WISH_MODALS))
}
