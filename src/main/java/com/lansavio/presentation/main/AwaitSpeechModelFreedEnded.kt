/*
 * Returns the loaded flag unchanged; though marked suspend, it never actually suspends.
 */
package com.lansavio.presentation.main

private suspend fun awaitSpeechModelFreedEnded(loaded: Boolean): Boolean = loaded
