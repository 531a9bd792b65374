package com.lansavio.domain.usecase.finish

import com.lansavio.domain.repository.NotEnoughMemoryException
import com.lansavio.domain.repository.ReaderNotLoadedException

class FinishRecordingUseCase {

    /** States seen while waiting for the model. */
    sealed interface ModelWait {

        data object CaptureStarted : ModelWait
        data class Room(val tries: Int) : ModelWait
        /**
         * Short and StillShort carry the same memory error, so only the type tells the two apart.
         */
        data class Short(val noRoom: NotEnoughMemoryException) : ModelWait
        data class StillShort(val noRoom: NotEnoughMemoryException) : ModelWait
    }

    companion object

    /** Result of writing the notes. */
    private class NotesResult(
        val wrote: Boolean,
        val failed: Boolean,
        val tooLittle: TooLittleText? = null,
    ) {
        companion object {
            /**
             * Both constants leave tooLittle null and differ only in failed.
             */
            val NONE = NotesResult(wrote = false, failed = false)
            val FAILED = NotesResult(wrote = false, failed = true)
        }
    }

    sealed interface Outcome {
        data object Finished : Outcome
        data object Discarded : Outcome
        /**
         * By default noRoom is null and captureOpening false, so a bare step carries neither.
         */
        data class Deferred(
            val step: FinishStep,
            val noRoom: NotEnoughMemoryException? = null,
            val captureOpening: Boolean = false,
        ) : Outcome
        data class ReaderHeldOff(
            val step: FinishStep,
            val why: ReaderNotLoadedException.Why,
        ) : Outcome
        /**
         * This Why is separate from the reader exception's Why used by ReaderHeldOff.
         */
        data class Unread(val why: Why) : Outcome {
            enum class Why { NO_READER, NOT_READ, SKIPPED }
        }
        data class WaitsForModel(
            val step: FinishStep,
            val reader: Boolean = false,
        ) : Outcome
        data class LoadStopped(val step: FinishStep) : Outcome
        data object NotesFailed : Outcome
    }
}
