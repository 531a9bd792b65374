/*
 * Drives the running app through its compose UI under Robolectric: home and its lists, search, one
 * recording's page with its edits, and sharing, saving and copying. openHome puts the speech model
 * in place, runs a seed block against the database, launches MainActivity and gets past the
 * first-run screen. Each step then finds a node with node, which takes the first match, and blocks
 * with waitFor or waitGone; both print the whole semantics tree and rethrow on timeout. Page
 * actions go through menu, which opens the more menu and waits for both the item and an extra
 * label, so a tap happens only once earlier changes have reached the menu.
 */
package com.lansavio.jobs

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.TodoEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.di.DatabaseModule
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.putRecordedAudio
import com.lansavio.putSpeechModelInPlace
import com.lansavio.ui.MainActivity
import com.lansavio.ui.R
import com.lansavio.ui.screens.FirstRunTags
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Browsing what was recorded, through the running app: home, search, a recording's page and its exports. */
@RunWith(AndroidJUnit4::class)
class BrowseJobsTest {
    /**
     * The rule launches nothing; openHome starts the activity, and the rule only reads and drives
     * its compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun homeListsRecordingsAndToDosWithTheStripAndOpensARecording() {
        // One recording with a note and one to-do, seeded before the app starts.
        openHome {
            recording("s1", "Tuesday standup", "Ship on Friday.", note = "Release plan agreed.")
            todoDao().upsert(todo("t1", "Call the printer shop"))
        }
        shown(text(R.string.g_home_recordings))
        shown("Tuesday standup")
        shown(text(R.string.g_todo_heading))
        shown("Call the printer shop")
        // The recording has notes and nothing runs: the strip offers the first notes.
        waitFor(hasTestTag("fr_strip"))
        shown(text(R.string.g_strip_first_notes))

        // A recording with notes opens on them.
        node(hasText("Tuesday standup")).performClick()
        waitFor(hasText("Release plan agreed."))
    }

    @Test
    fun searchFindsAWordInLinesAndNotesAndOpensTheHit() {
        openHome {
            recording("s1", "Tuesday standup", "Ship on Friday.", note = "Release plan agreed.")
            recording("s2", "Budget review", "Numbers look fine.", note = "Friday is the deadline.")
        }
        // The search button is found by its content description.
        node(hasContentDescription(text(R.string.g_search))).performClick()
        waitFor(hasSetTextAction())
        // Lowercase "friday" is typed and is expected to find "Friday" in s1's line and in s2's
        // note.
        node(hasSetTextAction()).performTextInput("friday")
        waitFor(hasText("Budget review"))
        waitFor(hasText("Tuesday standup"))

        // A hit in the lines opens them rather than the notes, with its line marked.
        node(hasText("Tuesday standup")).performClick()
        // s1's hit is in its lines, so the page opens on the transcript.
        waitFor(hasText("Ship on Friday."))
        // The other result has gone, which shows the search list has closed.
        assertTrue(compose.onAllNodes(hasText("Budget review")).fetchSemanticsNodes().isEmpty())
        val layout = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's text layout, giving access to the style it was
        // drawn with.
        node(hasText("Ship on Friday.")).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // A bold weight marks the line that matched the search.
        assertEquals(FontWeight.Bold, layout.single().layoutInput.style.fontWeight)
    }

    @Test
    fun aRecordingsPagePlaysRenamesEditsChangesTranscribesAgainAndDeletes() {
        val wav = putRecordedAudio(context, "s1")
        // Tells the shadow player the file lasts 20_000 ms and prepares with no delay, so play can
        // go straight to the paused-able state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(20_000, 0))
        openHome { recording("s1", "Tuesday standup", "Ship on Friday.", note = "Release plan agreed.") }
        node(hasText("Tuesday standup")).performClick()
        waitFor(hasText("Release plan agreed."))

        node(hasContentDescription(text(R.string.g_audio_play))).performClick()
        // The button's description turns to pause once playback starts.
        waitFor(hasContentDescription(text(R.string.g_audio_pause)))

        // Rename from the title.
        node(hasText("Tuesday standup")).performClick()
        // Tapping the title opens an editable field.
        waitFor(hasSetTextAction())
        node(hasSetTextAction()).performTextReplacement("Standup notes")
        // Combined with hasClickAction, so the button is tapped and not some other text with the
        // same label.
        node(hasText(text(R.string.g_details_rename_action)) and hasClickAction()).performClick()
        waitFor(hasText("Standup notes"))

        // Edit a note (the page opens on the notes), then a line: a long press opens the editor.
        edit("Release plan agreed.", "Release moved to June.")
        // edit leaves the page on the notes, so the transcript tab is opened before the line is
        // edited.
        node(hasText(text(R.string.g_tab_transcript))).performClick()
        edit("Ship on Friday.", "Ship on Monday.")

        // Language and type in one sheet: the language leaves it open, the type closes it.
        menu(text(R.string.g_details_change_type))
        // Waits for the sheet before choosing the language, then the category, which closes it.
        waitFor(hasText(text(R.string.g_language_pl)))
        node(hasText(text(R.string.g_language_pl))).performClick()
        node(hasText(text(R.string.g_category_meeting))).performClick()

        // Keep the audio, once the menu shows the new type and language.
        menu(text(R.string.g_audio_keep_this), also = context.getString(R.string.g_language_pair, text(R.string.g_category_meeting), text(R.string.g_language_pl)))

        // Transcribe again with the installed multilingual model (the transcript is the English one's).
        menu(text(R.string.g_audio_transcribe), also = text(R.string.g_audio_keep_stop))
        // The model choice appears after Transcribe is tapped.
        waitFor(hasText(text(R.string.g_speech_v3)))
        node(hasText(text(R.string.g_speech_v3))).performClick()
        // The edited line disappears once the new transcript replaces it; 30 s allows for the
        // transcription to run.
        waitGone(hasText("Ship on Monday."), 30_000)
        waitFor(hasText("ma ma ma", substring = true))

        menu(text(R.string.g_audio_delete_this))
        node(hasText(text(R.string.g_details_delete)) and hasClickAction()).performClick()
        // With the audio deleted, the play control is gone.
        waitGone(hasContentDescription(text(R.string.g_audio_play)))
        assertTrue(!wav.exists())

        val db = DatabaseModule.provideAppDatabase(context)
        runBlocking {
            val stored = db.transcriptionSessionDao().getSession("s1").first()!!
            // The stored row keeps the rename, the meeting category, the "pl" language and the
            // owner-name flag together.
            assertEquals(listOf("Standup notes", "meeting", "pl", true), listOf(stored.name, stored.categoryId, stored.language, stored.nameByOwner))
            // After transcribing again, the model is the chosen one and marked as an override.
            assertEquals(SpeechModelId.PARAKEET_V3.id to true, stored.transcriptModel to stored.modelIdOverride)
            // single also checks that the edit replaced the note and did not add another one.
            assertEquals("Release moved to June.", db.llmInsightDao().getInsightsBySession("s1").first().single().content)
        }
        // Closed before the UI goes on, so this handle is not held open while the app keeps
        // writing.
        db.close()

        // Delete the recording: home no longer lists it.
        menu(text(R.string.g_details_delete))
        node(hasText(text(R.string.g_details_delete)) and hasClickAction()).performClick()
        // Home with no recordings shows its empty text.
        waitFor(hasText(text(R.string.g_home_empty)))
    }

    @Test
    fun aRecordingIsSharedAsMarkdownAndAudioSavedAndCopied() {
        val downloads = MediaStore.Downloads.getContentUri("external_primary")
        // Written when a stream is closed on the app's thread and read by the waiting test thread.
        val saved = CopyOnWriteArrayList<String>()
        for (n in 1..50) {
            // Ids 1 to 50 under Downloads, so saves inserted there can be captured.
            shadowOf(context.contentResolver).registerOutputStreamSupplier(Uri.parse("$downloads/$n")) {
                object : ByteArrayOutputStream() {
                    /**
                     * Only closed streams are recorded, decoded as UTF-8.
                     */
                    override fun close() { saved += toString(Charsets.UTF_8.name()) }
                }
            }
        }
        putRecordedAudio(context, "s1")
        openHome { recording("s1", "Tuesday standup", "Ship on Friday.", note = "Release plan agreed.") }
        node(hasText("Tuesday standup")).performClick()
        node(hasText(text(R.string.g_tab_transcript))).performClick()
        waitFor(hasText("Ship on Friday."))
        // The shadow application yields the activity starts that awaitStarted reads.
        val app = shadowOf(context as android.app.Application)

        menu(text(R.string.g_details_share_md))
        // The share goes out as a chooser, and sent unwraps it to read the markdown that was
        // handed on.
        val md = sent(app.awaitStarted(), "text/markdown")
        assertTrue(md, md.startsWith("# Tuesday standup\n") && md.contains("Release plan agreed.") && md.contains("Ship on Friday."))

        menu(text(R.string.g_audio_share))
        val wav = sent(app.awaitStarted(), "audio/wav")
        // "RIFF" at the start shows a wav file was shared.
        assertTrue(wav.startsWith("RIFF"))

        menu(text(R.string.g_details_save_md))
        compose.waitUntil(10_000) { saved.any { it.startsWith("# Tuesday standup\n") } }

        menu(text(R.string.g_details_copy_transcript))
        compose.waitUntil(5_000) { context.getSystemService(ClipboardManager::class.java)!!.primaryClip != null }
        // The copied text is just the transcript line, without the heading or the notes.
        assertEquals("Ship on Friday.", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    // --- helpers ---

    /** Puts the speech model in place and the recordings in the app's database, starts the app and opens home. */
    private fun openHome(seed: suspend AppDatabase.() -> Unit) {
        putSpeechModelInPlace(context)
        val db = DatabaseModule.provideAppDatabase(context)
        // The seed runs on its own database handle, closed before the app starts.
        runBlocking { db.seed() }
        db.close()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasTestTag(FirstRunTags.QUIET))
        // Taps the QUIET choice on the first-run screen to reach home.
        compose.onAllNodes(hasTestTag(FirstRunTags.QUIET)).onFirst().performClick()
        waitFor(hasText(text(R.string.g_home_recordings)))
    }

    private suspend fun AppDatabase.recording(id: String, name: String, line: String, note: String? = null) {
        // A fixed start time: the session ends 3_000 ms later, the line falls at +1_000 and the
        // note at +2_000, all within the recording.
        val at = 1_700_000_000_000
        transcriptionSessionDao().insert(
            TranscriptionSessionEntity(
                id, name, at, at + 3_000, "SIMPLE_LISTENING", "en", "en", 3_000, "REAL_TIME", null, zoneId = null,
                categoryId = null, latitude = null, longitude = null, locationAccuracyMeters = null, placeName = null,
                transcriptModel = SpeechModelId.PARAKEET_V2_EN.id, language = null, nameByOwner = false,
            ),
        )
        transcriptionSegmentDao().insert(TranscriptionSegmentEntity("$id-0", id, line, at + 1_000, true))
        // The note's source list names the line "$id-0", so a note is linked to that line; with no
        // note given, no insight is stored.
        if (note != null) llmInsightDao().insert(LlmInsightEntity("$id-n", id, null, note, null, at + 2_000, "[\"$id-0\"]"))
    }

    private fun todo(id: String, text: String) = TodoEntity(
        id, null, text, "TASK", "OPEN", "CONFIRMED", "EXPLICIT", null, false, null, null, null, "[]",
        1_700_000_000_000, 1_700_000_000_000, null,
    )

    /** Long-presses the shown [was] and saves it as [now]. */
    private fun edit(was: String, now: String) {
        waitFor(hasText(was))
        node(hasText(was)).performTouchInput { longClick() }
        // The editor is the settable field that still holds the old text.
        waitFor(hasSetTextAction() and hasText(was))
        node(hasSetTextAction() and hasText(was)).performTextReplacement(now)
        // Saved with the clickable Save button, not some other text with that label.
        node(hasText(text(R.string.g_details_save)) and hasClickAction()).performClick()
        waitFor(hasText(now))
    }

    /** Opens the page's menu and taps [item], once [also] is listed as well. */
    private fun menu(item: String, also: String = item) {
        node(hasContentDescription(text(R.string.g_details_more))).performClick()
        waitFor(hasText(item))
        // also defaults to item, in which case this wait adds nothing to the one above.
        waitFor(hasText(also))
        // Scrolled into view first, since a long menu may put the item below the fold.
        node(hasText(item) and hasClickAction()).performScrollTo().performClick()
    }

    private fun waitGone(matcher: androidx.compose.ui.test.SemanticsMatcher, ms: Long = 10_000) {
        try {
            // Fails if any matching node is still there after ms, 10 s by default.
            compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
        } catch (e: Throwable) {
            // Prints the trees before rethrowing, so the failure shows what was on screen.
            dump()
            throw e
        }
    }

    private fun org.robolectric.shadows.ShadowApplication.awaitStarted(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes what it returns, so the first start seen is returned and no
        // later poll sees it again.
        compose.waitUntil(10_000) { started = nextStartedActivity; started != null }
        return started!!
    }

    /** The text of the stream a chooser hands on, after checking it is a send of [type]. */
    private fun sent(chooser: Intent, type: String): String {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent is wrapped inside the chooser's EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must come from the app's exports provider authority.
        assertEquals("${context.packageName}.exports", uri.authority)
        // The file the FileProvider serves (Robolectric's descriptors can't be read on this JDK).
        val file = listOf(File(context.cacheDir, "shared/s1"), File(context.filesDir, "audio"))
            .map { File(it, uri.lastPathSegment!!) }.single { it.isFile }
        // ISO_8859_1 maps every byte to one char, so binary audio survives as text and the "RIFF"
        // check works.
        return file.readBytes().toString(Charsets.ISO_8859_1)
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * Takes the first match; it fails only when used if nothing matches.
     */
    private fun node(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction =
        compose.onAllNodes(matcher).onFirst()

    /**
     * Accepts the text either as shown text or as a content description.
     */
    private fun shown(text: String) = waitFor(hasText(text) or hasContentDescription(text))

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher, ms: Long = 10_000) {
        try {
            // Waits up to ms, 10 s by default, for at least one matching node.
            compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            dump()
            throw e
        }
    }

    private fun dump() {
        // Prints each root's semantics tree, one per window.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
            println(compose.onAllNodes(isRoot())[it].printToString())
        }
    }
}
