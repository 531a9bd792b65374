package com.lansavio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The launcher's start: the real application, its Hilt graph and MainActivity. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFreshInstallOpensOnTheFirstRun() {
        // The first-run state is read off the main thread; give it real time to arrive.
        compose.waitUntil(10_000) { compose.onAllNodesWithTagCount("fr_screen_1") > 0 }
        compose.onNodeWithTag("fr_screen_1").assertIsDisplayed()
        compose.onAllNodesWithText("Speech").onFirst().assertIsDisplayed()
    }

    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size
}
