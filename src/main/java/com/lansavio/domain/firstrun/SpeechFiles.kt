/*
 * Three states for speech files, in the order MISSING, PRESENT, CHECKED.
 */
package com.lansavio.domain.firstrun

enum class SpeechFiles { MISSING, PRESENT, CHECKED }
