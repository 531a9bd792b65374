/*
 * Token kinds: WORD text is folded, NUMBER text parsed to Int.
 */
package com.lansavio.domain.time

internal enum class TokenKind { WORD, NUMBER, PUNCT }
