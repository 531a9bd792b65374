/*
 * Shows a labelled empty text field and an unlabelled prefilled one, both controlled by remembered
 * strings.
 */
package com.lansavio.ui.debug

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lansavio.ui.design.GrilleTextField

/**
 * Gallery section showing an empty GrilleTextField with a label and a prefilled one.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ComposableSingletonComponentGalleryTextFields() {
    var text by remember { mutableStateOf("") }
    // The field only displays what the state holds, so dropping the assignment in onValueChange
    // would discard every keystroke.
    GrilleTextField(value = text, onValueChange = { text = it }, label = "Name or topic")
    var filled by remember { mutableStateOf("Budget review with Anna") }
    GrilleTextField(value = filled, onValueChange = { filled = it })
}
