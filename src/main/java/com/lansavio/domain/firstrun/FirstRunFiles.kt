package com.lansavio.domain.firstrun

/**
 * The first run's access to the files on the phone.
 */
interface FirstRunFiles {
    fun aiModelOnPhone(): Boolean

    /** Bytes of this part currently on the phone. */
    fun bytesOnPhone(part: FirstRunPart): Long

    /** The size of this part's file. */
    fun bytes(part: FirstRunPart): Long

    /** Free space on the device, in bytes. */
    fun freeBytes(): Long

    /**
     * This yes/no answer is all the default verify uses. It maps to PASSED or FAILED, never
     * NOT_NOW, and ignores stop.
     */
    fun checked(part: FirstRunPart): Boolean

    /**
     * Check the part's file; [stop] tells when to give up. By default the
     * result follows [checked].
     */
    fun verify(part: FirstRunPart, stop: () -> Boolean): FilesCheck =
        if (checked(part)) FilesCheck.PASSED else FilesCheck.FAILED

    /** Remove the part's file. */
    fun discard(part: FirstRunPart)

    /** The state of the speech model's files; [check] asks for them to be checked. */
    fun speech(check: Boolean): SpeechFiles
}
