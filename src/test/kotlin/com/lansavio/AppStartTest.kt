package com.lansavio

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.di.DatabaseModule
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.ui.MainActivity
import com.lansavio.ui.screens.FirstRunTags
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The launcher's start: the real application, its Hilt graph and MainActivity. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aFreshInstallOpensOnTheFirstRun() {
        ActivityScenario.launch(MainActivity::class.java)
        // The first-run state is read off the main thread; give it real time to arrive.
        compose.waitUntil(10_000) { compose.onAllNodesWithTagCount("fr_screen_1") > 0 }
        compose.onNodeWithTag("fr_screen_1").assertIsDisplayed()
        compose.onAllNodesWithText("Speech").onFirst().assertIsDisplayed()
        compose.printScreen("First screen of a fresh install")
    }

    @Test
    fun withTheSpeechModelInPlaceHomeShowsTheRecordings() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        putSpeechModelInPlace(context)
        val db = DatabaseModule.provideAppDatabase(context)
        runBlocking {
            db.transcriptionSessionDao().insert(
                TranscriptionSessionEntity(
                    "s1", "Tuesday standup", 1_700_000_000_000, 1_700_000_060_000, "SIMPLE_LISTENING", "en", "en",
                    60_000, "REAL_TIME", null, zoneId = null, categoryId = null, latitude = null, longitude = null,
                    locationAccuracyMeters = null, placeName = null, transcriptModel = SpeechModelId.LIVE.id,
                    language = null, nameByOwner = true,
                ),
            )
            // A recording without a line is removed at start as one in which nothing was said.
            db.transcriptionSegmentDao().insert(TranscriptionSegmentEntity("s1-0", "s1", "Ship on Friday.", 1_700_000_030_000, true))
        }
        db.close()

        ActivityScenario.launch(MainActivity::class.java)
        // The running app finds the model in place (the application, which reads the stored first run, was
        // made before this test wrote it), reaches the ready page, and from its "look around" opens home.
        compose.waitUntil(10_000) { compose.onAllNodesWithTagCount(FirstRunTags.QUIET) > 0 }
        compose.printScreen("First screen with the speech model in place")
        compose.onAllNodesWithTag(FirstRunTags.QUIET).onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Tuesday standup").fetchSemanticsNodes().isNotEmpty() }
        compose.printScreen("Home")
        compose.onAllNodesWithText(context.getString(com.lansavio.ui.R.string.g_home_recordings)).onFirst().assertIsDisplayed()
        compose.onAllNodesWithText("Tuesday standup").onFirst().assertIsDisplayed()
        check(compose.onAllNodesWithTagCount("fr_screen_1") == 0)
    }

    /** Prints the texts the screen shows, top to bottom (the README's start command). */
    private fun ComposeTestRule.printScreen(title: String) {
        waitForIdle()
        val height = onAllNodes(SemanticsMatcher("root") { it.parent == null }).fetchSemanticsNodes().maxOf { it.size.height }
        val texts = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().filter { it.boundsInRoot.bottom > 0 && it.boundsInRoot.top < height }
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== $title ==\n" + texts.joinToString("\n"))
    }

    private fun ComposeTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size
}
