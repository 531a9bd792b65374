package com.lansavio.domain.repository

/**
 * A grammar the generation must satisfy.
 */
sealed interface OutputGrammar {
    /** JSON Schema, the usual way to describe a record. */
    data class JsonSchema(val schema: String) : OutputGrammar

    /** GBNF grammar, for shapes that are not a JSON object. */
    data class Gbnf(val text: String) : OutputGrammar
}
