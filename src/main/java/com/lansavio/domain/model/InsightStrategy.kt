package com.lansavio.domain.model

/** When notes are written: while recording, or once at the end. */
enum class InsightStrategy {
    REAL_TIME,
    END_OF_SESSION,
}
