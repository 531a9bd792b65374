package com.lansavio.domain.usecase.todo

import com.lansavio.domain.time.TimeCandidate

internal val TimeCandidate.hasClock: Boolean get() = hasTime
