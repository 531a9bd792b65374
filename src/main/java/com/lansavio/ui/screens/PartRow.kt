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
)
