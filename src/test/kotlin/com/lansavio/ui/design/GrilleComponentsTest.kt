/*
 * Renders a column of the design components in one Compose test rule, then taps, types into and
 * reads each of them through the semantics tree. Plain counters record the callbacks that take no
 * state. Text, choice and switch values live in Compose state, so each callback's write recomposes
 * the component with its new value. The assertions run in a fixed order, because typing removes
 * the placeholder and a tap changes the selected segment.
 */
package com.lansavio.ui.design

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Robolectric runs this on the JVM and starts a plain Application in place of the app's own.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class GrilleComponentsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun componentsShowTheirTextTakeTapsAndKeepTheirState() {
        var clicks = 0
        var backs = 0
        // These three are Compose state, so the components recompose after each callback writes
        // them; plain vars would leave them showing the old value.
        var text by mutableStateOf("")
        var choice by mutableStateOf(0)
        var on by mutableStateOf(false)
        compose.setContent {
            Column {
                GrilleTopBar(title = "Ideas", onBack = { backs++ }, backLabel = "Back")
                PillButton("Save", onClick = { clicks++ })
                PillButton(text = "Delete", onClick = { clicks += 10 }, enabled = false)
                // Besides enabled = false, busy = true and PillKind.Disabled are each expected
                // below to leave the button not enabled.
                PillButton("Stop", onClick = { clicks += 100 }, busy = true)
                PillButton("Discarded", onClick = { clicks += 1000 }, kind = PillKind.Disabled)
                GrilleTextField(value = text, onValueChange = { text = it }, placeholder = "Name", autoFocus = false)
                SegmentedChoice(options = listOf("Live", "After", "Auto"), selectedIndex = choice, onSelect = { choice = it })
                GrilleSwitch(checked = on, onCheckedChange = { on = it })
            }
        }

        compose.onNodeWithText("Ideas").assertIsDisplayed()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)

        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        compose.onNodeWithText("Delete").assertIsNotEnabled().performClick()
        compose.onNodeWithText("Stop").assertIsNotEnabled().performClick()
        compose.onNodeWithText("Discarded").assertIsNotEnabled().performClick()
        // Each button adds a different power of ten, so a total of 1 shows that only Save fired; a
        // stray tap on Stop would give 101.
        assertEquals(1, clicks)

        compose.onNodeWithText("Name").assertIsDisplayed()
        // The field is found by its set-text action and not by its placeholder, which is gone once
        // text is typed.
        compose.onNode(hasSetTextAction()).performTextInput("Budget")
        assertEquals("Budget", text)
        // The placeholder shows only while the value is empty, so after "Budget" it leaves the
        // tree.
        compose.onNodeWithText("Name").assertDoesNotExist()

        // choice starts at 0, the index of "Live".
        compose.onNodeWithText("Live").assertIsSelected()
        compose.onNodeWithText("Auto").performClick()
        // onSelect receives the option's index, and "Auto" is the third option, so the index is 2.
        assertEquals(2, choice)
        compose.onNodeWithText("Auto").assertIsSelected()
        compose.onNodeWithText("Live").assertIsNotSelected()

        // onNode needs exactly one match, so the switch must be the only toggleable node in this
        // column.
        compose.onNode(isToggleable()).assertIsOff().performClick().assertIsOn()
        assertTrue(on)
    }
}
