package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.firstrun.FirstRunFiles
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.domain.reading.ReaderStatus

import dagger.Lazy

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Whether the reader actually got here.
 *
 * Asks [com.lansavio.domain.firstrun.FirstRunFiles] whether the reader's files are on disk and,
 * if not, whether the first-run download still has the reader pending.
 *
 * The coordinator is taken lazily and only fetched when it is needed.
 */
@Singleton
class FirstRunReaderAvailability(
    private val files: FirstRunFiles,
    private val firstRun: () -> FirstRunCoordinator,
    private val io: CoroutineDispatcher,
) : ReaderAvailability {

    /**
     * This is the constructor used for injection. The coordinator stays unbuilt until status()
     * finds no reader files or changes is read.
     */
    @Inject
    constructor(files: FirstRunFiles, firstRun: Lazy<FirstRunCoordinator>) :
        this(files, { firstRun.get() }, Dispatchers.IO)

    /**
     * This runs on the IO dispatcher because the file check may touch disk.
     */
    override suspend fun status(): ReaderStatus = withContext(io) {
        when {
            // The files are checked first, so when they are present the coordinator is never
            // fetched.
            files.checked(FirstRunPart.READER) -> ReaderStatus.PRESENT
            // This reads one snapshot of the state, so later changes need another status() call.
            firstRun().state.value.readerPending -> ReaderStatus.ON_ITS_WAY
            else -> ReaderStatus.NOT_COMING
        }
    }

    // Emits whenever the reader's plan status or found count changes.
    override val changes: Flow<Unit> get() = firstRun().state
        .map { it.plan.item(FirstRunPart.READER)?.status to it.readerFound }
        .distinctUntilChanged()
        .map { }
}
