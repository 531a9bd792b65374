package com.lansavio.ui.components

import com.lansavio.ui.screens.CopyRes

/** Copy for one microphone state, as string resource references. */
data class MicrophoneAskCopy(
    val caption: List<CopyRes>,
    val primary: CopyRes,
)
