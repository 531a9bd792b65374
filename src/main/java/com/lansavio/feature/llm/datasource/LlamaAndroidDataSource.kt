package com.lansavio.feature.llm.datasource

import com.belbelio.aichat.InferenceEngine
import com.lansavio.domain.repository.OutputGrammar

private const val REPEAT_PENALTY_OFF = 1.0f

/**
 * The when has no else, so a new OutputGrammar subtype won't compile until mapped here.
 */
fun OutputGrammar.toEngineGrammar(): InferenceEngine.Grammar = when (this) {
    is OutputGrammar.Gbnf -> InferenceEngine.Grammar.Gbnf(text)
    is OutputGrammar.JsonSchema -> InferenceEngine.Grammar.JsonSchema(schema)
}
