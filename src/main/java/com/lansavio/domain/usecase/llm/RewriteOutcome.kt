package com.lansavio.domain.usecase.llm

/** What became of a rewrite. */
enum class RewriteOutcome {
    Replaced,
    TooLittle,
}
