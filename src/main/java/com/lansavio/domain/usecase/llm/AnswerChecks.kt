/*
 * Checks answer pieces for three reasons to drop them: wrong script, echoed prompt lines, or
 * echoed prompt rules. kept filters a list with these checks and counts the drops by reason.
 */
package com.lansavio.domain.usecase.llm

class AnswerChecks(
    val lines: List<String> = emptyList(),
    private val rules: PromptRules = PromptRules.NONE,
    spoken: String? = null,
) {
    private val spokenWords: PromptRules.Spoken? = spoken?.let { PromptRules.Spoken(it) }
    /**
     * With no spoken text, this is null, and so is spokenWords.
     */
    private val scripts: Set<Character.UnicodeScript>? = spoken?.let { WrongScript.scriptsOf(it) }

    /**
     * The checks run in this order and the first match wins, so each piece is counted under one
     * reason only.
     */
    fun dropOf(piece: String): AnswerDrop? = when {
        WrongScript.isWrong(piece, scripts) -> AnswerDrop.OTHER_SCRIPT
        PromptEcho.isEcho(piece, lines) -> AnswerDrop.PROMPT
        rules.echoes(piece, lines, spokenWords) -> AnswerDrop.RULES
        else -> null
    }

    fun dropOfAny(vararg forms: String?): AnswerDrop? {
        for (form in forms.filterNotNull()) {
            // The first form that gets a drop decides the result. The result is null if every form
            // passes or all forms are null.
            dropOf(form)?.let { return it }
        }
        return null
    }

    fun <T> kept(pieces: List<T>, textOf: (T) -> String): Pair<List<T>, Map<AnswerDrop, Int>> {
        val drops = mutableMapOf<AnswerDrop, Int>()
        val kept = pieces.filter { piece ->
            val drop = dropOf(textOf(piece))
            if (drop == null) {
                true
            } else {
                // For example, two script drops and one prompt drop give {OTHER_SCRIPT=2,
                // PROMPT=1}.
                drops[drop] = (drops[drop] ?: 0) + 1
                false
            }
        }
        return kept to drops
    }
}
