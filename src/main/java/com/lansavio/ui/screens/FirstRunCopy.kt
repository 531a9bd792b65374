package com.lansavio.ui.screens

/**
 * Only primary is required; the other sections default to null or empty lists.
 */
internal data class FirstRunCopy(
    val intro: CopyRes? = null,
    val title: CopyRes? = null,
    val body: CopyRes? = null,
    val rows: List<PartRow> = emptyList(),
    val network: CopyRes? = null,
    val part: CopyRes? = null,
    val status: CopyRes? = null,
    val quiet: CopyRes? = null,
    val outline: CopyRes? = null,
    val notes: List<CopyRes> = emptyList(),
    val caption: List<CopyRes> = emptyList(),
    val primary: CopyRes,
)
