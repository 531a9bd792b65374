/*
 * Maps a recording mode to the matching default insight strategy from settings; the when has no
 * else, so every RecordingMode value needs its own branch.
 */
@file:JvmName("RecordTargetKt")

package com.lansavio.domain.model

fun AppSettings.insightStrategyFor(mode: RecordingMode): InsightStrategy = when (mode) {
    RecordingMode.SIMPLE_LISTENING -> simpleListeningDefaultStrategy
    RecordingMode.SHORT_MEETING -> shortMeetingDefaultStrategy
    RecordingMode.LONG_MEETING -> longMeetingDefaultStrategy
    RecordingMode.REAL_TIME_TRANSLATION -> translationDefaultStrategy
}
