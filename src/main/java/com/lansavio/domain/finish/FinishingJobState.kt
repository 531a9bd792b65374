/*
 * The three stages in which a finishing job is stored.
 */
package com.lansavio.domain.finish

enum class FinishingJobState {
    CAPTURING,

    QUEUED,

    RUNNING,
}
