package com.lansavio.domain.time

/** Относительность дня недели: «на следующей неделе во вторник» vs просто «во вторник». */
internal enum class WeekdayModifier { NONE, THIS, COMING, NEXT, AFTER_NEXT, LAST }
