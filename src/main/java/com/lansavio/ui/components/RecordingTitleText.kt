package com.lansavio.ui.components

import androidx.compose.runtime.Composable

import com.lansavio.domain.model.RecordingTitle
import com.lansavio.ui.design.modeLabel

/** A title's display text: the name, else the category, else the plain mode. */
@Composable
fun recordingTitleText(title: RecordingTitle): String =
    title.name ?: title.categoryName ?: modeLabel(title.mode)
