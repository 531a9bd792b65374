/*
 * Fills the local database and the mind map with a fixed set of sample recordings, transcript
 * segments, summaries, mind-map themes and topics, and to-dos. seed walks the demos list in order.
 * For each demo it writes a session with id demo-N, its lines as segments demo-N-segK, and its
 * insights. It then passes the computed start times to seedMindMap and upserts the to-dos last.
 * Themes, topics and to-dos point back into demos by list index and into each demo's lines by line
 * index, so any reordering or trimming of demos or lines must be mirrored in those tables. Every
 * timestamp is derived from the current clock, so each run produces different times.
 */
package com.lansavio.ui.debug

import android.content.Context
import com.lansavio.data.database.dao.LlmInsightDao
import com.lansavio.data.database.dao.TodoDao
import com.lansavio.data.database.dao.TranscriptionSegmentDao
import com.lansavio.data.database.dao.TranscriptionSessionDao
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeKind
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCapture
import com.lansavio.domain.model.TodoCertainty
import com.lansavio.domain.model.TodoKind
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase
import com.lansavio.domain.usecase.todo.TodoReminderTime
import com.lansavio.ui.ensureIn
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import org.json.JSONArray

/**
 * Stateless holder of the seed tables and the functions that write them. Nothing here is cached
 * between calls to seed.
 */
internal object DemoData {

    /**
     * One sample recording. daysAgo and hour place its start time, durationMs sets its end. Each
     * entry of lines becomes one complete transcript segment. Each insights entry becomes one
     * stored insight, and a null label yields an insight with no title. strategy, mode, language
     * and categoryId are copied onto the session as they stand.
     */
    private data class Demo(
        val name: String?,
        val mode: String,
        val language: String,
        val daysAgo: Int,
        val hour: Int,
        val durationMs: Long,
        val lines: List<String>,
        /** Label, summary, points. */
        val insights: List<Triple<String?, String, List<String>>> = emptyList(),
        val strategy: String = "REAL_TIME",
        /** Optional final roll-up. */
        val overall: Triple<String, String, List<String>>? = null,
        val categoryId: String? = null,
    )

    /**
     * The position of each entry in this list is its identity: it becomes the N in demo-N.
     * DemoTopic.demo, DemoTheme.summaryAfter and DemoTodo.demo all refer to these positions. There
     * are eleven entries, indices 0 to 10, and index 6 has no lines and no insights.
     */
    private val demos = listOf(
        Demo(
            name = "Heating repair and rent", mode = "SIMPLE_LISTENING", language = "en", daysAgo = 0, hour = 9,
            durationMs = 212_000L, categoryId = "voice-note",
            lines = listOf(
                "Okay, quick notes from the call with the landlord.",
                "He agreed to fix the heating before the end of the month.",
                "The rent stays the same until March, then it goes up by forty euros.",
                "I still need to send him the photos of the bathroom window.",
                "And ask whether the garage spot is still free.",
            ),
            insights = listOf(
                Triple(
                    "Heating repair and rent",
                    "The landlord will fix the heating this month. The rent stays the same " +
                        "until March, then rises by 40 euros.",
                    emptyList(),
                ),
            ),
        ),
        Demo(
            name = null, mode = "SIMPLE_LISTENING", language = "en", daysAgo = 0, hour = 8, durationMs = 18_000L,
            lines = listOf(
                "Testing, one, two, three.",
                "This is a short test of the recorder.",
            ),
            categoryId = "idea",
        ),
        Demo(
            name = "Budget review with Anna",
            mode = "SHORT_MEETING",
            language = "en",
            daysAgo = 1,
            hour = 16,
            durationMs = 1_450_000L,
            lines = listOf(
                "Let's start with where we are on the budget for the fourth quarter.",
                "Marketing is about twelve percent over, mostly because of the trade fair.",
                "Engineering is under budget, the two open positions are still not filled.",
                "Anna suggested moving part of the travel budget to training.",
                "We agreed to freeze new subscriptions until January.",
                "I will check the licence renewals and send a list by Friday.",
                "Anna takes the hiring plan to the next leadership meeting.",
                "Next review is in two weeks, same time.",
            ),
            insights = listOf(
                Triple(
                    "Q4 budget status",
                    "Marketing is 12% over budget because of the trade fair; " +
                        "engineering is under because two positions are open.",
                    emptyList(),
                ),
                Triple(
                    "Spending decisions",
                    "Part of the travel budget moves to training. New subscriptions are " +
                        "frozen until January.",
                    listOf(
                        "Check the licence renewals and send a list by Friday",
                        "Take the hiring plan to the leadership meeting",
                    ),
                ),
                Triple(
                    "Next steps",
                    "The next review is in two weeks at the same time.",
                    listOf("Book the follow-up review"),
                ),
            ),
            categoryId = "meeting",
        ),
        Demo(
            name = "Umzug nach Köln planen", mode = "SIMPLE_LISTENING", language = "de", daysAgo = 3, hour = 19,
            durationMs = 125_000L, categoryId = "voice-note",
            lines = listOf(
                "Also, der Umzug nach Köln ist jetzt für den fünfzehnten November geplant.",
                "Den Transporter muss ich noch diese Woche reservieren.",
                "Die Kartons bekomme ich von Jonas, er hat noch zwanzig Stück im Keller.",
                "Und ich darf nicht vergessen, die Adresse bei der Bank zu ändern.",
            ),
            insights = listOf(
                Triple(
                    "Umzug am 15. November",
                    "Der Umzug nach Köln ist für den 15. November geplant. Kartons kommen von Jonas.",
                    listOf("Transporter reservieren", "Adresse bei der Bank ändern"),
                ),
            ),
        ),
        Demo(
            name = "Quarterly planning workshop with the extended product and design team", mode = "LONG_MEETING",
            language = "en", daysAgo = 14, hour = 10,
            strategy = "END_OF_SESSION", durationMs = 5_050_000L,
            categoryId = "meeting",
            lines = (1..12).map { i ->
                // Vary the lines a little so chunks read differently.
                listOf(
                    "We looked at the roadmap for the next quarter, item $i.",
                    "The team discussed the effort and the open risks for item $i.",
                    "There was agreement to revisit item $i after the user interviews.",
                )[i % 3]
            },
            insights = listOf(
                Triple("Roadmap overview", "The team went through the roadmap items for next quarter and their effort.", emptyList()),
                Triple("Risks and dependencies", "Several items depend on the user interviews planned for next month.", emptyList()),
                Triple("Follow-ups", "Items without clear owners will be revisited after the interviews.", listOf("Plan the user interviews")),
            ),
            overall = Triple(
                "Next quarter's roadmap",
                "The workshop reviewed the roadmap for next quarter, weighed effort and " +
                    "risks, and parked items that depend on the user interviews.",
                listOf(
                    "Plan the user interviews",
                    "Assign owners to open roadmap items",
                ),
            ),
        ),
        Demo(
            name = "Lieferantengespräch übersetzt", mode = "REAL_TIME_TRANSLATION", language = "de", daysAgo = 330, hour = 14,
            durationMs = 340_000L,
            lines = listOf(
                "Thanks for joining. We can deliver the first batch in three weeks.",
                "The price includes shipping to your warehouse in Hamburg.",
            ),
            insights = listOf(
                Triple(
                    null,
                    "Danke für die Teilnahme. Wir können die erste Lieferung in drei " +
                        "Wochen liefern. Der Preis enthält den Versand zu Ihrem Lager in Hamburg.",
                    emptyList(),
                ),
            ),
        ),
        // A recording with no transcription yet.
        Demo(name = null, mode = "SIMPLE_LISTENING", language = "en", daysAgo = 2, hour = 22, durationMs = 1_000L, lines = emptyList()),
        Demo(
            name = "Heating bill", mode = "SIMPLE_LISTENING", language = "en", daysAgo = 24, hour = 10,
            durationMs = 64_000L, categoryId = "voice-note",
            lines = listOf(
                "The heating bill for last winter came today.",
                "It is almost two hundred euros more than the year before.",
                "I want to ask the landlord whether the boiler was serviced this year.",
            ),
            insights = listOf(
                Triple(
                    "Heating bill",
                    "Last winter's heating bill is almost 200 euros higher than the year before. " +
                        "The landlord should say whether the boiler was serviced.",
                    listOf("Ask the landlord about the boiler service"),
                ),
            ),
        ),
        Demo(
            name = "Budget planning for Q4", mode = "SHORT_MEETING", language = "en", daysAgo = 45, hour = 11,
            durationMs = 1_260_000L, categoryId = "meeting",
            lines = listOf(
                "The first draft of the fourth quarter budget is due at the end of next week.",
                "Travel costs went up a lot this year.",
                "Training was cut last year, and the team misses it.",
                "All software subscriptions get a review before they renew.",
            ),
            insights = listOf(
                Triple(
                    "Q4 budget draft",
                    "The first draft of the Q4 budget is due at the end of next week. " +
                        "Travel costs rose a lot this year.",
                    listOf("Write the first draft of the Q4 budget"),
                ),
                Triple(
                    "Training and subscriptions",
                    "Training was cut last year and is missed. Software subscriptions are " +
                        "reviewed before they renew.",
                    emptyList(),
                ),
            ),
        ),
        Demo(
            name = "Wohnung in Köln", mode = "SIMPLE_LISTENING", language = "de", daysAgo = 9, hour = 18,
            durationMs = 96_000L, categoryId = "voice-note",
            lines = listOf(
                "Die Wohnung in Köln hat zwei Zimmer und einen Balkon.",
                "Die Kaution sind drei Monatsmieten, die muss ich bis Ende Oktober überweisen.",
                "Für die Anmeldung brauche ich noch einen Termin beim Bürgeramt.",
            ),
            insights = listOf(
                Triple(
                    "Wohnung in Köln",
                    "Die Wohnung in Köln hat zwei Zimmer und einen Balkon. Die Kaution von " +
                        "drei Monatsmieten ist bis Ende Oktober fällig.",
                    listOf("Kaution überweisen", "Termin beim Bürgeramt machen"),
                ),
            ),
        ),
        Demo(
            name = "Knocking in the heating", mode = "SIMPLE_LISTENING", language = "en", daysAgo = 100, hour = 22,
            durationMs = 31_000L, categoryId = "voice-note",
            lines = listOf(
                "The heating makes a loud knocking noise at night again.",
                "Probably air in the pipes, I should bleed the radiators this weekend.",
            ),
        ),
    )

    // ── Mind map seed data ──────────────────────────────────────────────────
    //
    // One theme's summary is deliberately left stale.

    private data class DemoTheme(
        val label: String,
        val matchKey: String,
        val summary: String? = null,
        /** Index into [demos] — the summary is dated just after this demo was processed. */
        val summaryAfter: Int? = null,
        val stale: Boolean = false,
        val pinned: Boolean = false,
    )

    /**
     * One mind-map topic taken from a demo. demo is an index into demos, and theme is a key of
     * demoThemes, which seedMindMap resolves with getValue, so an unknown key throws. key becomes
     * the node id demo-topic-key. lines are indices into that demo's lines and must stay below its
     * line count.
     */
    data class DemoTopic(
        val demo: Int,
        val theme: String,
        val key: String,
        val label: String,
        val matchKey: String,
        val points: List<String>,
        val lines: List<Int>,
    )

    /**
     * One to-do row. demo is an index into demos or null for a to-do with no session. line picks
     * the source segment in that demo. day is an offset in days from today (negative means past,
     * null means no due date), and time is the optional clock time on that day.
     */
    private data class DemoTodo(
        val text: String,
        val demo: Int?,
        val line: Int,
        val day: Int?,
        val time: LocalTime?,
        val status: TodoStatus = TodoStatus.OPEN,
        val kind: TodoKind = TodoKind.TASK,
        val capture: TodoCapture = TodoCapture.COMMITMENT,
    )

    /**
     * Theme nodes keyed by the names DemoTopic.theme uses. summaryAfter dates the summary 10
     * seconds after that demo's finish time. The cologne entry shows the stale case: its summary
     * is dated after demo 9, which started nine days ago, but its topic from demo 3, three days
     * ago, is linked later, so the summary predates newer material. bank has no summary, so its
     * summary timestamp stays null.
     */
    private val demoThemes = mapOf(
        "heating" to DemoTheme(
            "Heating", "heating",
            summary = "A loud knocking at night, probably air in the pipes, started it. Last " +
                "winter's bill was almost 200 euros higher than the year before, and whether " +
                "the boiler was serviced is still open. The landlord has now agreed to fix " +
                "the heating before the end of the month.",
            summaryAfter = 0,
        ),
        "rent" to DemoTheme(
            "Rent", "rent",
            summary = "The rent stays the same until March. After that it goes up by 40 euros.",
            summaryAfter = 0,
        ),
        "garage" to DemoTheme("Garage spot", "garage spot", summary = "It is still open whether the garage spot is free. The landlord is to be asked.", summaryAfter = 0),
        "budget" to DemoTheme(
            "Budget", "budget",
            summary = "The first draft of the Q4 budget was due when travel costs had gone up " +
                "a lot. At the review marketing was about 12% over because of the trade fair, " +
                "and engineering was under with two positions open. Part of the travel budget " +
                "now moves to training.",
            summaryAfter = 2,
        ),
        "subscriptions" to DemoTheme("Subscriptions", "subscription", summary = "Software subscriptions are reviewed before they renew. New subscriptions are frozen until January, and a list of the licence renewals is due by Friday.", summaryAfter = 2),
        "hiring" to DemoTheme("Hiring plan", "hiring plan", summary = "The hiring plan goes to the next leadership meeting. Nothing about it has been decided yet.", summaryAfter = 2),
        "training" to DemoTheme("Training", "training", summary = "Training was cut last year, and the team misses it. Whether it comes back is still open.", summaryAfter = 8),
        "cologne" to DemoTheme(
            "Wohnung in Köln", "wohnung koln",
            summary = "Die Wohnung in Köln hat zwei Zimmer und einen Balkon. Die Kaution von " +
                "drei Monatsmieten ist bis Ende Oktober zu überweisen, und für die Anmeldung " +
                "fehlt noch ein Termin beim Bürgeramt.",
            summaryAfter = 9,
            stale = true,
        ),
        "bank" to DemoTheme("Adresse bei der Bank", "adress bank"),
        "roadmap" to DemoTheme(
            "Next quarter's roadmap", "next quarter roadmap",
            summary = "The workshop went through next quarter's roadmap and weighed the effort " +
                "and risks of each item. Items without clear owners wait until after the user " +
                "interviews.",
            summaryAfter = 4,
            pinned = true,
        ),
        "interviews" to DemoTheme(
            "User interviews", "user interview",
            summary = "Several roadmap items depend on the user interviews planned for next " +
                "month. The interviews themselves still have to be planned.",
            summaryAfter = 4,
        ),
    )

    private val demoTopics = listOf(
        DemoTopic(0, "heating", "heating-repair", "Heating repair", "heating repair", listOf("The landlord agreed to fix the heating before the end of the month."), lines = listOf(1)),
        DemoTopic(0, "rent", "rent", "Rent", "rent", listOf("The rent stays the same until March.", "From March it goes up by forty euros."), lines = listOf(2)),
        DemoTopic(0, "garage", "garage-spot", "Garage spot", "garage spot", listOf("Ask whether the garage spot is still free."), lines = listOf(4)),
        // Budget review — its topics spread over three themes.
        DemoTopic(2, "budget", "q4-budget", "Q4 budget", "q4 budget", listOf("Marketing is about twelve percent over because of the trade fair.", "Engineering is under budget while two positions are open.", "Part of the travel budget moves to training."), lines = listOf(0, 2, 3)),
        DemoTopic(2, "subscriptions", "subscription-freeze", "Subscription freeze", "subscription freeze", listOf("New subscriptions are frozen until January.", "Check the licence renewals and send a list by Friday."), lines = listOf(4)),
        DemoTopic(2, "hiring", "hiring-plan", "Hiring plan", "hiring plan", listOf("The hiring plan goes to the next leadership meeting."), lines = listOf(6)),
        // German demo with its own two themes.
        DemoTopic(3, "cologne", "umzug", "Umzug nach Köln", "umzug koln", listOf("Der Umzug ist für den 15. November geplant.", "Den Transporter noch diese Woche reservieren."), lines = listOf(0)),
        DemoTopic(3, "bank", "bank-address", "Adresse bei der Bank", "adress bank", listOf("Die Adresse bei der Bank ändern."), lines = listOf(3)),
        // The workshop — a 12-line demo collapsing into just two topics.
        DemoTopic(4, "roadmap", "roadmap", "Next quarter's roadmap", "next quarter roadmap", listOf("The team went through the roadmap items and their effort.", "Items without clear owners are revisited after the interviews."), lines = listOf(2, 5, 8, 11)),
        DemoTopic(4, "interviews", "user-interviews", "User interviews", "user interview", listOf("Several roadmap items depend on the user interviews next month."), lines = listOf(1, 4, 7, 10)),
        DemoTopic(7, "heating", "heating-bill", "Heating bill", "heating bill", listOf("Last winter's heating bill is almost two hundred euros higher.", "Ask the landlord whether the boiler was serviced."), lines = listOf(0)),
        DemoTopic(8, "budget", "q4-budget-draft", "Q4 budget draft", "q4 budget draft", listOf("The first draft of the Q4 budget is due at the end of next week.", "Travel costs went up a lot this year."), lines = listOf(0)),
        DemoTopic(8, "training", "training-budget", "Training budget", "training budget", listOf("Training was cut last year, and the team misses it."), lines = listOf(2)),
        DemoTopic(8, "subscriptions", "software-subscriptions", "Software subscriptions", "software subscription", listOf("All software subscriptions get a review before they renew."), lines = listOf(3)),
        DemoTopic(9, "cologne", "flat", "Wohnung in Köln", "wohnung koln", listOf("Die Wohnung hat zwei Zimmer und einen Balkon.", "Für die Anmeldung fehlt ein Termin beim Bürgeramt."), lines = listOf(0)),
        DemoTopic(9, "cologne", "deposit", "Kaution", "kaution", listOf("Die Kaution von drei Monatsmieten bis Ende Oktober überweisen."), lines = listOf(1)),
        DemoTopic(10, "heating", "heating-noise", "Heating noise", "heating noise", listOf("The heating makes a loud knocking noise at night.", "Bleed the radiators this weekend."), lines = listOf(0)),
    )

    private val todos = listOf(
        DemoTodo("Send the landlord the bathroom photos", demo = 0, line = 3, day = 0, time = null),
        DemoTodo("Book the follow-up review", demo = 2, line = 7, day = 1, time = LocalTime.of(14, 30)),
        DemoTodo("Check the licence renewals and send a list", demo = 2, line = 5, day = 3, time = LocalTime.of(9, 0)),
        // Overdue since yesterday.
        DemoTodo("Ask whether the garage spot is still free", demo = 0, line = 4, day = -1, time = LocalTime.of(17, 0)),
        DemoTodo("Transporter reservieren", demo = 3, line = 1, day = 5, time = null),
        DemoTodo("Adresse bei der Bank ändern", demo = 3, line = 3, day = null, time = null),
        DemoTodo(
            "Meet Anna about the hiring plan", demo = 2, line = 6, day = 1, time = LocalTime.of(10, 0),
            status = TodoStatus.SUGGESTED, kind = TodoKind.APPOINTMENT, capture = TodoCapture.ASKED_BY_OTHER,
        ),
        DemoTodo("Plan the user interviews", demo = 4, line = 2, day = null, time = null, status = TodoStatus.SUGGESTED, capture = TodoCapture.INFERRED),
        DemoTodo("Take the hiring plan to the leadership meeting", demo = 2, line = 6, day = -2, time = LocalTime.of(11, 0), status = TodoStatus.DONE),
    )

    /**
     * Writes the whole sample data set in a fixed order: categories, then every session with its
     * segments and insights, then the mind map, then the to-dos. Mind-map links and to-dos refer
     * to session and segment ids by their string form, so they are written after those ids exist.
     */
    suspend fun seed(
        context: Context,
        sessionDao: TranscriptionSessionDao,
        segmentDao: TranscriptionSegmentDao,
        insightDao: LlmInsightDao,
        todoDao: TodoDao,
        mindMap: MindMapRepository,
        ensureStarterCategories: EnsureStarterCategoriesUseCase,
    ) {
        // Runs before any session is inserted, so the categoryId values the demos carry are
        // requested only after the starter categories have been ensured.
        ensureStarterCategories.ensureIn(context)

        // Start times are computed once and shared with seedMindMap. startedAt reads the clock on
        // every call, so recomputing them later would give slightly different millis, and mind-map
        // times would no longer line up with the sessions.
        val demoStartTimes = demos.mapIndexed { index, demo -> startedAt(demo, index) }
        demos.forEachIndexed { index, demo ->
            val id = "demo-$index"
            // Each demo's own start time, taken from the shared list so the session, its segments
            // and its insights all use the same base.
            val start = demoStartTimes[index]
            // Spaces the segments evenly inside the recording. For example, 5 lines over 212,000
            // ms gives gap = 212,000 / 6 = 35,333 ms. The segments then fall at start + 35,333 up
            // to start + 176,665, never at the start or end. With no lines the gap is 0 and no
            // segments are written.
            val gap = if (demo.lines.isEmpty()) 0L else demo.durationMs / (demo.lines.size + 1)

            // The session spans start to start + durationMs. demo.name and demo.language are each
            // passed to two positional parameters, and the location and model fields are left
            // null.
            sessionDao.insert(
                TranscriptionSessionEntity(
                    id,
                    demo.name,
                    start,
                    start + demo.durationMs,
                    demo.mode,
                    demo.language,
                    demo.language,
                    demo.durationMs,
                    demo.strategy,
                    demo.name,
                    categoryId = demo.categoryId,
                    zoneId = null, latitude = null, longitude = null, locationAccuracyMeters = null,
                    placeName = null, transcriptModel = null, language = null, nameByOwner = false,
                ),
            )

            // Collects the segment ids in line order so the insights can cite them as sources. The
            // id pattern demo-N-segK is rebuilt elsewhere from topic and to-do line indices.
            val segmentIds = demo.lines.mapIndexed { lineIndex, text ->
                val segmentId = "$id-seg$lineIndex"
                // The timestamp for line k is start + (k + 1) × gap, so segments keep their line
                // order in time.
                segmentDao.insert(
                    TranscriptionSegmentEntity(
                        id = segmentId,
                        sessionId = id,
                        text = text,
                        timestamp = start + (lineIndex + 1) * gap,
                        isComplete = true,
                    ),
                )
                // Returns the id from the mapping lambda so segmentIds lines up index by index
                // with demo.lines.
                segmentId
            }

            // Split the segments across the insights so each insight has its own sources.
            val perInsight = (segmentIds.size / demo.insights.size.coerceAtLeast(1)).coerceAtLeast(1)
            // Each insight takes a consecutive slice of perInsight segments. Budget review: 8
            // lines and 3 insights give perInsight = 2, so insights get seg0–1, seg2–3 and seg4–5,
            // and seg6–7 are cited by none. Workshop: 12 lines and 3 insights give 4 each and
            // cover all lines. coerceAtLeast(1) on the divisor avoids division by zero when there
            // are no insights. The outer coerceAtLeast(1) keeps the slice size at least 1 when
            // there are fewer lines than insights.
            demo.insights.forEachIndexed { i, (label, summary, points) ->
                val sources = segmentIds.drop(i * perInsight).take(perInsight)
                // tasks is null when there are no points, otherwise a JSON string array. The
                // insight timestamp is placed at (i + 1)/(n + 1) of the duration, so 3 insights in
                // 1,450,000 ms land at 362,500, 725,000 and 1,087,500 ms after start.
                insightDao.insert(
                    LlmInsightEntity(
                        id = "$id-ins$i",
                        sessionId = id,
                        title = label,
                        content = summary,
                        tasks = points.takeIf { it.isNotEmpty() }?.let(::jsonArray),
                        timestamp = start + (i + 1) * (demo.durationMs / (demo.insights.size + 1)),
                        sourceSegmentIds = jsonArray(sources),
                    ),
                )
            }

            // The roll-up insight is dated one minute after the recording ends, so it sorts after
            // every regular insight of that demo. It cites no segments, so its sources are an
            // empty JSON array.
            demo.overall?.let { (label, summary, points) ->
                insightDao.insert(
                    LlmInsightEntity(
                        id = "$id-overall",
                        sessionId = id,
                        title = label,
                        content = summary,
                        tasks = points.takeIf { it.isNotEmpty() }?.let(::jsonArray),
                        timestamp = start + demo.durationMs + 60_000L,
                        sourceSegmentIds = "[]",
                    ),
                )
            }
        }

        // Runs after all sessions and segments are written, because every link names a demo-N
        // session and demo-N-segK segments.
        seedMindMap(mindMap, demoStartTimes)

        todos.forEachIndexed { index, demo ->
            todoDao.upsert(todoOf(index, demo).toEntity())
        }
    }

    /**
     * Builds the theme → topic tree and links each topic to its demo's session, timing everything
     * relative to when each demo finished.
     */
    private suspend fun seedMindMap(mindMap: MindMapRepository, demoStartTimes: List<Long>) {
        // Called before any demo node is written.
        mindMap.cleanup()

        // A demo counts as processed 20 seconds after its recording ends, and nodes and links
        // created for it take this time.
        fun finishedAt(demo: Int): Long = demoStartTimes[demo] + demos[demo].durationMs + 20_000L

        // Holds both theme ids and topic ids. The demo-theme- and demo-topic- prefixes keep the
        // two kinds from colliding, so each node is upserted once while every topic row still gets
        // its own link.
        val seededThemes = HashSet<String>()
        // Sorting by recording end means the oldest demo touching a theme creates it. The heating
        // theme has topics from demos 10 (100 days ago), 7 (24 days ago) and 0 (today), so its
        // createdAt is finishedAt(10). Its summary is dated finishedAt(0) + 10 s, as set by
        // summaryAfter = 0.
        demoTopics
            .sortedBy { demoStartTimes[it.demo] + demos[it.demo].durationMs }
            .forEach { topic ->
                val processedAt = finishedAt(topic.demo)

                // Seed the theme as if the summary pass had already run.
                val themeId = "demo-theme-${topic.theme}"
                // add returns true only the first time, so later topics of the same theme leave
                // the theme node as first written.
                if (seededThemes.add(themeId)) {
                    val theme = demoThemes.getValue(topic.theme)
                    // A theme without summaryAfter, such as bank, gets a null summary time, and
                    // its updatedAt falls back to the processing time of its first topic.
                    val summarisedAt = theme.summaryAfter?.let { finishedAt(it) + 10_000L }
                    mindMap.upsertNode(
                        MindNode(
                            id = themeId,
                            kind = MindNodeKind.THEME,
                            label = theme.label,
                            matchKey = theme.matchKey,
                            summary = theme.summary,
                            summaryUpdatedAt = summarisedAt,
                            summaryStale = theme.stale,
                            pinned = theme.pinned,
                            createdAt = processedAt,
                            updatedAt = summarisedAt ?: processedAt,
                        ),
                    )
                }

                // Topic keys are all distinct in demoTopics, so this guard only matters if a key
                // is repeated; a repeated key would keep the first label and parent.
                val topicId = "demo-topic-${topic.key}"
                if (seededThemes.add(topicId)) {
                    mindMap.upsertNode(
                        MindNode(
                            id = topicId,
                            kind = MindNodeKind.TOPIC,
                            label = topic.label,
                            matchKey = topic.matchKey,
                            parentId = themeId,
                            createdAt = processedAt,
                            updatedAt = processedAt,
                        ),
                    )
                }

                mindMap.link(
                    topicId = topicId,
                    sessionId = "demo-${topic.demo}",
                    points = topic.points,
                    segmentIds = topic.lines.map { "demo-${topic.demo}-seg$it" },
                    at = processedAt,
                )
            }
    }

    /** Spread the demo recordings across the recent days and times of day. */
    private fun startedAt(demo: Demo, index: Int): Long {
        // Starts from the current instant, so seconds and milliseconds are kept from the clock,
        // not reset.
        val cal = Calendar.getInstance()
        // Calendar rolls across month and year boundaries, so daysAgo = 330 still lands on a valid
        // date.
        cal.add(Calendar.DAY_OF_YEAR, -demo.daysAgo)
        cal.set(Calendar.HOUR_OF_DAY, demo.hour)
        // The minute is index × 6 + 7, so demos in the same hour still get distinct starts.
        // Calendar is lenient by default, so a value past 59 rolls into the next hour: index 9
        // gives 61, so 18:61 becomes 19:01, and index 10 gives 67, so 22:67 becomes 23:07.
        cal.set(Calendar.MINUTE, index * 6 + 7)
        // Epoch millis in the device's default time zone.
        return cal.timeInMillis
    }

    private fun todoOf(index: Int, demo: DemoTodo): Todo {
        // The system zone is used for both the date arithmetic and the reminder calculation, so
        // they agree.
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // day = -1 is yesterday, which makes the garage to-do overdue; day = null gives no date at
        // all.
        val onDate = demo.day?.let { LocalDate.now(zone).plusDays(it.toLong()) }
        // Only a to-do due today with no time gets a generated time. For example, the
        // bathroom-photos to-do (day 0, time null) gets laterToday. A to-do with time but no day
        // keeps its time here, but it is ignored below.
        val time = demo.time ?: if (demo.day == 0) laterToday(now, zone) else null
        // dueAt exists only when there is a date; the time may be null, which is passed on as is.
        val dueAt = onDate?.let { TodoReminderTime.dueAt(it, time, zone) }
        // True only when both a date and a time exist, so a to-do with a date but no time is due
        // on a day, not at a moment.
        val hasTime = onDate != null && time != null
        val remindAt = TodoReminderTime.of(dueAt, hasTime, demo.kind, now, zone)
        // A null demo gives no session, which also empties sourceSegmentIds below.
        val sessionId = demo.demo?.let { "demo-$it" }

        // createdAt steps back one minute per index, so the list order is kept when sorting by
        // creation time. completedAt is set only for DONE, and every demo to-do is marked
        // CONFIRMED whatever its status.
        return Todo(
            id = "demo-todo-$index",
            sessionId = sessionId,
            text = demo.text,
            kind = demo.kind,
            status = demo.status,
            certainty = TodoCertainty.CONFIRMED,
            capture = demo.capture,
            dueAt = dueAt,
            dueHasTime = hasTime,
            remindAt = remindAt,
            sourceSegmentIds = listOfNotNull(sessionId?.let { "$it-seg${demo.line}" }),
            createdAt = now - index * 60_000L,
            updatedAt = now,
            completedAt = if (demo.status == TodoStatus.DONE) now else null,
        )
    }

    /** Two hours from now, to the minute, if that is still today before 23:30; 23:30 otherwise. */
    private fun laterToday(now: Long, zone: ZoneId): LocalTime {
        // At 14:10 this gives 16:10 the same day. At 22:45 it gives 00:45 on the next date.
        val target = Instant.ofEpochMilli(now).atZone(zone).plusHours(2)
        // Upper bound for a time generated today.
        val latest = LocalTime.of(23, 30)
        // Both conditions must hold. At 21:40 the target 23:40 is still today but not before
        // 23:30, so 23:30 is returned. At 22:45 the date check fails, which also yields 23:30.
        return if (target.toLocalDate() == LocalDate.now(zone) && target.toLocalTime() < latest) {
            // Drops seconds and nanos so the due time reads as a whole minute.
            target.toLocalTime().withSecond(0).withNano(0)
        } else {
            latest
        }
    }

    /**
     * Builds a JSON array of strings with org.json and returns its text, for example ["a","b"]; an
     * empty list gives []. It is used for insight tasks and source segment ids.
     */
    private fun jsonArray(items: List<String>): String = JSONArray().apply { items.forEach { put(it) } }.toString()
}
