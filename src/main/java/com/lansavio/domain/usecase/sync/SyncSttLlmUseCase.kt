package com.lansavio.domain.usecase.sync

private val WHITESPACE = Regex("\\s+")

/**
 * " a  b " counts as 2 words, and blank text counts as 0.
 */
internal fun wordsIn(text: String): Int =
    if (text.isBlank()) 0 else text.trim().split(WHITESPACE).count { it.isNotEmpty() }
