/*
 * Returns true when the file's uid equals the process uid; otherwise it calls writable().
 */
@file:JvmName("PacedPreReadKt")

package com.lansavio.data.monitor

internal fun mincoreSeesPages(
    fileUid: Int,
    processUid: Int,
    writable: () -> Boolean,
): Boolean = fileUid == processUid || writable()
