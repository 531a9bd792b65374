package com.lansavio.presentation.main

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The recorder's application-scoped scope for the work of closing its session.
 *
 * Backed by a supervisor job on the default dispatcher, so one failing child does not cancel the others.
 */
@Singleton
class RecorderCloseScope @Inject constructor() {
    /**
     * Nothing here cancels this job, so launched work is not tied to any caller's lifetime.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
