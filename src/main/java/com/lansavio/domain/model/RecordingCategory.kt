/*
 * A named category bound to one recording mode, with a sort order.
 */
package com.lansavio.domain.model

data class RecordingCategory(
    val id: String,
    val name: String,
    val mode: RecordingMode,
    val sortOrder: Int,
    val createdAt: Long
)
