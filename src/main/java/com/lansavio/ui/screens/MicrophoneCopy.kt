package com.lansavio.ui.screens

import androidx.annotation.StringRes

/** The text a "Get ready to record" screen shows for the speech model currently
 *  in play, with the action its button runs. */
class MicrophoneCopy(
    @StringRes val lines: List<Int>,
    @StringRes val action: Int,
    val onAction: RecorderAction,
)
