/*
 * Drives the running app through Robolectric and the Compose test rule to check to-dos, reminders,
 * ideas, the mind map and settings, and reads the outcomes from the app's own database. Each test
 * first writes its recordings and to-dos through store and recording, then launches MainActivity
 * with openHome, which also sets the first-run and one-time flags. From there it taps nodes found
 * by text or content description. It then polls either the screen with waitFor and
 * compose.waitUntil, or the database with until and stored. until idles the main looper between
 * tries so posted work can move on. waitFor prints the whole semantics tree when it gives up.
 */
package com.lansavio.jobs

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.format.Formatter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.data.di.DatabaseModule
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.NotesLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.ThemeMode
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.putAiModelInPlace
import com.lansavio.putRecordedAudio
import com.lansavio.putSpeechModelInPlace
import com.lansavio.ui.MainActivity
import com.lansavio.ui.R
import com.lansavio.ui.screens.FirstRunTags
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 9-12: to-dos and their reminders, ideas, the mind map and settings, through the running app. */
@RunWith(AndroidJUnit4::class)
class OrganiseJobsTest {
    /**
     * The rule has no activity of its own: each test launches MainActivity through
     * ActivityScenario, and the rule only finds nodes and waits on them.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Opened on first use and shared by store, recording, stored and the mind-map checks; close
     * shuts it after every test.
     */
    private val db by lazy { DatabaseModule.provideAppDatabase(context) }
    /**
     * Stored as segments s1-0 and s1-1 of recording s1; idea i1 points at s1-1, and its test
     * expects this second line to be drawn in bold.
     */
    private val lines = listOf("Call the plumber about the sink.", "Maybe a rooftop garden one day.")

    @After
    fun close() = db.close()

    @Test
    fun todosFromARecordingAreKeptEditedDoneUndoneMovedAndDeleted() {
        // openHome writes both suggestions before launch, so home opens with the plural row for
        // two suggested to-dos.
        openHome(todo("t1", "Call the plumber", TodoStatus.SUGGESTED), todo("t2", "Book the hall", TodoStatus.SUGGESTED))
        // The to-dos found in the recording wait as suggestions until the user keeps them.
        tap(plural(R.plurals.g_todo_suggested, 2))
        tap(text(R.string.g_todo_keep_all))
        // The row keeps its status as the enum's name, so it is compared as a string.
        until { stored("t1")?.status == "OPEN" && stored("t2")?.status == "OPEN" }

        // Edit: new words and a due day said in words ("Tomorrow"); the reminder follows it.
        compose.waitUntil(10_000) { described("Call the plumber") }
        compose.onNodeWithContentDescription("Call the plumber").performClick()
        // onNode expects exactly one node with a set-text action, here the edit sheet's field.
        compose.onNode(hasSetTextAction()).performTextReplacement("Call the plumber at nine")
        tap(text(R.string.g_todo_tomorrow))
        tap(text(R.string.g_todo_save))
        until { stored("t1")?.text == "Call the plumber at nine" }
        val edited = stored("t1")!!
        val zone = ZoneId.systemDefault()
        // The due instant must fall on tomorrow's date in the device's zone, whatever hour the
        // test runs.
        assertEquals(LocalDate.now(zone).plusDays(1), java.time.Instant.ofEpochMilli(edited.dueAt!!).atZone(zone).toLocalDate())
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The alarm is matched on a trigger time equal to the edited row's remindAt, so it must
        // follow the stored reminder.
        until { alarms.scheduledAlarms.any { it.triggerAtTime == edited.remindAt } }
        // The row's description is the text, a comma and the due phrase, e.g. "Call the plumber at
        // nine, " followed by g_todo_due_cd filled with the tomorrow string.
        val due = "Call the plumber at nine, " + context.getString(R.string.g_todo_due_cd, text(R.string.g_todo_tomorrow))
        compose.waitUntil(10_000) { described(due) }

        // Done from its sheet, then undone from the notice.
        compose.onNodeWithContentDescription(due).performClick()
        tap(text(R.string.g_todo_mark_done))
        waitFor("the done to-do gone from the list") { !described(due) }
        tap(text(R.string.g_todo_undo))
        until { stored("t1")?.status == "OPEN" }

        // Moved to ideas: home then counts one idea.
        compose.waitUntil(10_000) { described(due) }
        compose.onNodeWithContentDescription(due).performClick()
        tap(text(R.string.g_todo_move_to_ideas))
        until { stored("t1")?.status == "IDEA" }
        compose.waitUntil(10_000) { shown(plural(R.plurals.g_ideas_row, 1)) }

        // Deleted after the confirmation.
        compose.onNodeWithContentDescription("Book the hall").performClick()
        tap(text(R.string.g_todo_delete))
        // Once Delete has been tapped, more than one node shows that text; the test takes the last
        // one as the confirmation's button.
        compose.onAllNodes(hasText(text(R.string.g_todo_delete))).onLast().performClick()
        until { stored("t2") == null }
    }

    @Test
    fun remindersComeAtTheirTimeWithDoneAndSnoozeAndAreSetAgainAfterARestart() {
        // Set 1.5 s ahead, so the alarm is still in the future when the boot broadcast sets it,
        // and the 1.6 s sleep below has passed it before it is fired.
        val soon = System.currentTimeMillis() + 1_500
        store(todo("t1", "Call the plumber", TodoStatus.OPEN, remindAt = soon), todo("t2", "Book the hall", TodoStatus.OPEN, remindAt = soon))
        // The phone restarts: the system tells the app, which sets the reminder alarm again.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Both to-dos share the same trigger time, and it is enough that some alarm at that time
        // exists.
        until { alarms.scheduledAlarms.any { it.triggerAtTime == soon } }

        // At its time the alarm goes off and each reminder shows, with Done and Snooze.
        Thread.sleep(1_600)
        // Robolectric does not fire alarms by itself, so the test sends the alarm's PendingIntent
        // once its time has passed.
        alarms.scheduledAlarms.first { it.triggerAtTime == soon }.operation!!.send()
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // Reminder notifications are looked up by their tag, which is the to-do's id.
        fun posted(id: String) = notifications.activeNotifications.firstOrNull { it.tag == id }?.notification
        until { posted("t1") != null && posted("t2") != null }
        // t2's tap intent is kept now because its notification is gone by the end of the test.
        val tap = posted("t2")!!.contentIntent
        val actions = posted("t1")!!.actions
        // The snooze label is formatted with 10; the check below wants the snoozed time at least
        // nine minutes after the first one.
        assertEquals(
            listOf(text(R.string.g_reminder_action_done), context.getString(R.string.g_reminder_action_snooze, 10)),
            actions.map { it.title.toString() },
        )
        // "android.text" is the key of Notification.EXTRA_TEXT, the line under the title.
        assertEquals("Call the plumber", posted("t1")!!.extras.getCharSequence("android.text").toString())

        actions[0].actionIntent.send()
        until { stored("t1")?.status == "DONE" && posted("t1") == null }
        posted("t2")!!.actions[1].actionIntent.send()
        until { posted("t2") == null }
        // Snooze writes a new remindAt to the row, and the alarm is then expected at that very
        // time.
        val snoozed = stored("t2")!!.remindAt!!
        check(snoozed >= soon + 9 * 60_000) { "snoozed to $snoozed" }
        until { alarms.scheduledAlarms.any { it.triggerAtTime == snoozed } }

        // A tap on a reminder opens the app (here not running, its first run past) on home with the to-do's sheet.
        openHome().close()
        // The activity just opened has been closed, so sending the intent only queues a started
        // activity, which the next line launches.
        tap.send()
        // generateSequence drains the queue of started activities, and last() takes the most
        // recent one, the reminder's.
        ActivityScenario.launch<MainActivity>(generateSequence { shadowOf(context as android.app.Application).nextStartedActivity }.last())
        // The sheet counts as open once a text field holds the to-do's words.
        waitFor("the to-do's sheet") { compose.onAllNodes(hasSetTextAction() and hasText("Book the hall")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun ideasBecomeTodosAreDeletedWithUndoAndOpenTheirRecordingAtTheirLine() {
        // i1 points at s1-1, the second line of recording s1; the others keep the default s1-0.
        openHome(
            todo("i1", "Rooftop garden", TodoStatus.IDEA, segment = "s1-1"),
            todo("i2", "Bike to work", TodoStatus.IDEA),
            todo("i3", "Paint the fence", TodoStatus.IDEA),
        )
        tap(plural(R.plurals.g_ideas_row, 3))

        tap("Bike to work")
        tap(text(R.string.g_idea_make_todo))
        until { stored("i2")?.status == "OPEN" }

        tap("Paint the fence")
        tap(text(R.string.g_idea_delete))
        // Deleting an idea keeps the row with status DISMISSED, and Undo sets it back to IDEA.
        until { stored("i3")?.status == "DISMISSED" }
        tap(text(R.string.g_todo_undo))
        until { stored("i3")?.status == "IDEA" }

        tap("Rooftop garden")
        tap(text(R.string.g_idea_open_recording))
        compose.waitUntil(10_000) { shown(lines[1]) }
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout; single() expects one result,
        // whose style shows the linked line in bold.
        compose.onAllNodes(hasText(lines[1])).onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(FontWeight.Bold, layout.single().layoutInput.style.fontWeight)
    }

    @Test
    fun theMindMapMapsRecordingsDrillsDownAndBackSearchesAndPinsThemes() {
        aiModel()
        // A second recording, one day before T, for the final step where older recordings are
        // mapped.
        runBlocking { recording("s2", "Garden plans", T - 86_400_000, listOf("The garden needs new tomatoes and more water in summer.")) }
        openHome()
        // A recording is mapped from its own page in the map (the AI model stand-in finds its topics).
        tap("Tuesday standup")
        compose.onNodeWithContentDescription(text(R.string.g_details_more)).performClick()
        tap(text(R.string.g_map_title))
        tap(text(R.string.g_map_map_this))
        mapPage(text(R.string.g_map_topics))
        // The topic the app wrote is read back from the database, and its parentId gives the theme
        // above it.
        val topic = runBlocking { db.mindMapDao().getAllNodes() }.first { it.kind == "TOPIC" }
        val theme = runBlocking { db.mindMapDao().getNode(topic.parentId!!) }!!

        // Down: the topic, then its theme, which is pinned there.
        tapRow(topic.label)
        mapPage(text(R.string.g_map_in_theme))
        tapRow(theme.label)
        mapPage(text(R.string.g_map_pin))
        // The first toggleable node on the theme's page is taken as its pin switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        until { runBlocking { db.mindMapDao().getNode(theme.id)!!.pinned } }

        // Back up to the top through the trail, where the theme is found by searching.
        tap(text(R.string.g_map_you))
        mapPage(text(R.string.g_map_all))
        tap(text(R.string.g_map_all))
        compose.onNode(hasSetTextAction()).performTextReplacement("zzzz")
        // "zzzz" is expected to match no theme, so the no-match text must show.
        waitFor(text(R.string.g_map_no_match)) { shown(text(R.string.g_map_no_match)) }
        // The first four characters of the theme's label must bring it back and clear the no-match
        // text.
        compose.onNode(hasSetTextAction()).performTextReplacement(theme.label.take(4))
        waitFor(theme.label) { shown(theme.label) && !shown(text(R.string.g_map_no_match)) }

        // The older recording waits until the user maps the older ones.
        tap(text(R.string.g_map_update))
        // With 1_500 tries the wait is about 30 s or more, until the query's first emission lists
        // no unmapped session.
        until(1_500) { runBlocking { db.mindMapDao().observeUnmappedSessionIds(0).first() }.isEmpty() }
    }

    @Test
    fun settingsAreChangedAndKept() {
        aiModel()
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The kept audio of s1; its length feeds the storage line checked below.
        val audio = putRecordedAudio(context, "s1")
        val scenario = openHome()
        compose.onNodeWithContentDescription(text(R.string.g_settings)).performClick()
        compose.waitUntil(10_000) { shown(text(R.string.g_settings_theme)) }
        // The recording's kept audio: its size, then the count.
        val storage = context.resources.getQuantityString(R.plurals.g_audio_storage, 1, Formatter.formatShortFileSize(context, audio.length()), 1)
        // g_audio_storage for one recording, filled with the file's short formatted size and the
        // count 1.
        compose.waitUntil(10_000) { shown(storage) }
        // Read before the switches are flipped, so each one can be checked as inverted rather than
        // against a fixed value.
        val before = settings(scenario)

        tap(text(R.string.g_settings_theme))
        tap(text(R.string.g_settings_theme_dark))
        tap(text(R.string.g_settings_notes_language))
        tap("Deutsch")
        // Each switch is found by its title together with the toggleable flag, scrolled into view
        // and flipped once.
        for (title in listOf(R.string.g_settings_ai_notes, R.string.g_place_save, R.string.g_settings_vibrate, R.string.g_settings_keep_screen_on)) {
            compose.onNode(hasText(text(title)) and isToggleable()).performScrollTo().performClick()
        }
        tap(text(R.string.g_audio_compress))
        tap(plural(R.plurals.g_audio_after_days, 14))

        // The theme and the 14-day compression are the awaited signals; the other values are read
        // once after them.
        compose.waitUntil(10_000) {
            settings(scenario).let { it.themeMode == ThemeMode.DARK && it.audioCompressAfterDays == 14 }
        }
        val after = settings(scenario)
        assertEquals(NotesLanguage.DE, after.notesLanguage)
        assertEquals(!before.llmEnabled, after.llmEnabled)
        assertEquals(!before.savePlace, after.savePlace)
        assertEquals(!before.vibrateOnStartStop, after.vibrateOnStartStop)
        assertEquals(!before.keepScreenOnWhileRecording, after.keepScreenOnWhileRecording)
        // The dark theme must reach the system as the app's night mode.
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(context.getSystemService(UiModeManager::class.java)).applicationNightMode)

        // The quick key's setup: the commands that bind the key to this app, copied for a computer.
        tap(text(R.string.g_quickkey_title))
        compose.waitUntil(10_000) { shown(text(R.string.g_quickkey_setup_title)) }
        compose.onNode(hasText(text(R.string.g_quickkey_copy))).performScrollTo().performClick()
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied commands must name the quick-key activity's component within this package.
        check("component=${context.packageName}/com.lansavio.quickkey.QuickKeyActivity" in copied) { copied }
    }

    // ---- the phone as the test sets it up ----

    private fun todo(id: String, text: String, status: TodoStatus, remindAt: Long? = null, segment: String = "s1-0") =
        Todo(id, "s1", text, status = status, remindAt = remindAt, sourceSegmentIds = listOf(segment), createdAt = T, updatedAt = T)

    /** One recording with its lines, and [todos] from it. */
    private fun store(vararg todos: Todo) = runBlocking {
        // Every call writes recording s1 with the two shared lines, then writes the to-dos through
        // upsertRow.
        recording("s1", "Tuesday standup", T, lines)
        todos.forEach { db.todoDao().upsertRow(it.toEntity()) }
    }

    private suspend fun recording(id: String, title: String, at: Long, said: List<String>) {
        db.transcriptionSessionDao().insert(
            TranscriptionSessionEntity(
                id, title, at, at + 60_000, "SIMPLE_LISTENING", "en", "en",
                60_000, "REAL_TIME", null, zoneId = null, categoryId = null, latitude = null, longitude = null,
                locationAccuracyMeters = null, placeName = null, transcriptModel = SpeechModelId.LIVE.id,
                language = null, nameByOwner = true,
            ),
        )
        // Segment ids are the session id and the index, with times one millisecond apart, e.g.
        // s1-0 at T and s1-1 at T + 1.
        said.forEachIndexed { i, line -> db.transcriptionSegmentDao().insert(TranscriptionSegmentEntity("$id-$i", id, line, at + i, true)) }
    }

    /** The speech model in place and the one-time start passes already run, as on a phone in use; then home. */
    private fun openHome(vararg todos: Todo): ActivityScenario<MainActivity> {
        putSpeechModelInPlace(context)
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // commit writes synchronously, so the flags are stored before the activity starts and
        // reads them.
        context.getSharedPreferences("startup_once", Context.MODE_PRIVATE).edit()
            .putBoolean("todo_gate_v1", true).putBoolean("ideas_v1", true).commit()
        store(*todos)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The first-run page is passed by tapping its QUIET button, and home counts as ready once
        // recording s1's title shows.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(FirstRunTags.QUIET).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithTag(FirstRunTags.QUIET).onFirst().performClick()
        compose.waitUntil(10_000) { shown("Tuesday standup") }
        return scenario
    }

    /** The AI model as a finished download leaves it: a GGUF header at its pinned size. */
    private fun aiModel() {
        // setLength only grows the file to the pinned size; the added bytes are not written one by
        // one.
        RandomAccessFile(putAiModelInPlace(context), "rw").use { it.setLength(1_069_306_368L) }
    }

    // ---- what the user sees and does ----

    private fun text(id: Int) = context.getString(id)
    /**
     * n is both the quantity and the format argument, e.g. g_ideas_row with 3 ideas.
     */
    private fun plural(id: Int, n: Int) = context.resources.getQuantityString(id, n, n)
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) =
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the first node showing [text], scrolled into view where it sits in a scrolling column. */
    private fun tap(text: String) {
        waitFor(text) { shown(text) }
        val node = compose.onAllNodes(hasText(text)).onFirst()
        // performScrollTo fails on a node outside a scrolling container, and that failure is
        // ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Taps the row that shows [text] (not the page's own title, which shows the same words). */
    private fun tapRow(text: String) {
        waitFor(text) { shown(text) }
        // hasClickAction leaves out the page title, which shows the same words but takes no click.
        compose.onAllNodes(hasText(text) and androidx.compose.ui.test.hasClickAction()).onFirst().performClick()
    }

    /** Waits for the map page that lists [row], switching the drawing to the list where it is drawn. */
    private fun mapPage(row: String) {
        val toList = text(R.string.g_map_show_list)
        waitFor(row, 30_000) { shown(row) || described(toList) }
        // When the row is missing but the show-list button is there, the map is drawn as a
        // picture, and the button switches it to the list.
        if (!shown(row)) compose.onNodeWithContentDescription(toList).performClick()
        waitFor(row) { shown(row) }
    }

    /** Waits for [condition]; on a timeout, tells what the screen shows. */
    private fun waitFor(what: String, timeout: Long = 10_000, condition: () -> Boolean) =
        try {
            compose.waitUntil(timeout, condition)
        } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
            // The tree is printed at full depth, so the failure shows everything on screen.
            throw AssertionError("no $what on screen:\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE), e)
        }

    private fun settings(scenario: ActivityScenario<MainActivity>): AppSettings {
        lateinit var activity: MainActivity
        // onActivity runs the block on the main thread before it returns, so activity is set when
        // the settings are read.
        scenario.onActivity { activity = it }
        return runBlocking { activity.settingsRepository.getSettings().first() }
    }

    /**
     * Returns null once the row is deleted, which the deletion test waits for.
     */
    private fun stored(id: String) = runBlocking { db.todoDao().get(id) }

    /**
     * Each try idles the main looper and then sleeps 20 ms, so 500 tries take at least 10 s; after
     * that a last check throws "timed out".
     */
    private fun until(tries: Int = 500, condition: () -> Boolean) {
        repeat(tries) {
            if (condition()) return
            // Idling runs the work queued on the main thread, so database writes and screen
            // updates posted there move on between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(condition()) { "timed out" }
    }

    private companion object {
        /**
         * A fixed instant used for the to-dos' created and updated times and for the start of
         * recording s1.
         */
        const val T = 1_700_000_000_000L
    }
}
