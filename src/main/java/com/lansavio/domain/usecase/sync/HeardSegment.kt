package com.lansavio.domain.usecase.sync

/** A transcript line heard since the last note, by its segment id. */
data class HeardSegment(val id: String, val text: String)
