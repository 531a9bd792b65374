/*
 * Reasons for dropping an answer piece, each labelled with a phrase describing such pieces.
 */
package com.lansavio.domain.usecase.llm

enum class AnswerDrop(val label: String) {
    OTHER_SCRIPT("in another script"),
    PROMPT("that repeat their prompt"),
    RULES("that repeat the rules of their prompt"),
}
