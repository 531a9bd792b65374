package com.lansavio.ui.screens

/**
 * One component to show in the packages screen's breakdown.
 *
 * [label] is a resource rather than text, so the row reads in the language that
 * is current when it is shown.
 */
data class PartRow(
    val label: CopyRes,
    val bytes: Long,
    val switchedOn: Boolean? = null,
    /** A resource rather than a plain String, like [label]. */
    val caption: CopyRes? = null,
) {
    /** A row that can be switched on and off, like the Malayalam part. */
    constructor(label: CopyRes, bytes: Long, malayalam: Boolean) : this(label, bytes, switchedOn = malayalam)

    /** A row with a note under it. */
    constructor(label: CopyRes, bytes: Long, note: CopyRes) : this(label, bytes, caption = note)
}
