/*
 * Switches the language-switch engine to the given model, ignores the scope, and returns the
 * engine's Boolean answer unchanged.
 */
package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.SpeechModelId

import kotlinx.coroutines.CoroutineScope

private class SwitchModel(
            private val languageSwitch: LiveCapture.LanguageSwitch,
            private val model: SpeechModelId,
        ) : suspend (CoroutineScope) -> Boolean {
            override suspend fun invoke(scope: CoroutineScope): Boolean = languageSwitch.speech.switchTo(model)
        }
