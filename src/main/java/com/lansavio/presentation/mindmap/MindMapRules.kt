package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.MindLink
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeItem
import com.lansavio.domain.model.MindSessionTopic
import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.TranscriptionSegment
import java.text.Normalizer
import kotlin.math.sqrt

/**
 * Pure building and selection rules for the mind map — no Android,
 * no framework. Translates stored themes, topics and recordings into
 * the [MapScene]s the canvas lays out.
 */
object MindMapRules {

    /** Id of the central "you" node. */
    const val ROOT_KEY = "you"

    /** Stable-key prefix for recording nodes, keeping them apart from
     *  theme and topic node ids. */
    private const val RECORDING_KEY_PREFIX = "rec:"

    /** Size of the always-on core for the core filter — pinned
     *  themes are added on top. */
    const val CORE_SIZE = 7

    /** Cap on nodes drawn per canvas level. The overflow becomes the
     *  hidden count. */
    const val CANVAS_NODES = 40

    /** Recency breakpoints: full brightness up to [RECENT_DAYS],
     *  faded out at [FADE_DAYS]. */
    const val RECENT_DAYS = 7
    const val FADE_DAYS = 90

    private const val DAY_MS = 86_400_000L

    /**
     * The theme sets per filter:
     *
     *  - **CORE:** the first [CORE_SIZE] themes plus any pinned ones,
     *    in input order.
     *  - **RECENT:** themes touched in the last [RECENT_DAYS] days,
     *    newest first.
     *  - **ALL:** everything, in input order.
     */
    fun selectThemes(
        themes: List<MindNodeItem>,
        filter: ThemeFilter,
        now: Long,
    ): List<MindNodeItem> = when (filter) {
        // The index is taken from the input list, so a pinned theme at index 7 or later is still
        // kept. The result can hold more than CORE_SIZE themes.
        ThemeFilter.CORE -> themes.filterIndexed { index, item ->
            index < CORE_SIZE || item.node.pinned
        }
        ThemeFilter.RECENT ->
            themes.filter { now - it.lastRecordedAt <= RECENT_DAYS * DAY_MS }
                .sortedByDescending { it.lastRecordedAt }
        // Returns the input list itself, not a copy.
        ThemeFilter.ALL -> themes
    }

    /**
     * Theme hits for the map search: themes match on their own label
     * and on every topic label beneath them. Input order is kept.
     */
    fun searchThemes(
        themes: List<MindNodeItem>,
        topicLabels: Map<String, List<String>>,
        query: String,
    ): List<MindNodeItem> {
        val needle = query.trim()
        // A blank query filters nothing and returns the input list as is.
        if (needle.isEmpty()) return themes
        val folded = strip(needle)
        // Both forms are matched, each against the same form of the label: "muller" finds "Müller"
        // through strip (ü→u), and "mueller" finds it through spellOut (ü→ue).
        val spelled = spellOut(needle)
        return themes.filter { item ->
            val labels = sequenceOf(item.node.label) +
                topicLabels[item.node.id].orEmpty().asSequence()
            labels.any { label ->
                strip(label).contains(folded) || spellOut(label).contains(spelled)
            }
        }
    }

    /**
     * Groups every topic's raw label under its theme id, in first-seen
     * order. Nodes without a parent are skipped.
     */
    fun topicLabelsByTheme(nodes: List<MindNode>): Map<String, List<String>> {
        val labels = LinkedHashMap<String, MutableList<String>>()
        for (node in nodes) {
            // Parentless nodes, such as the themes themselves, are skipped. Themes with no topics
            // get no entry.
            val parent = node.parentId ?: continue
            labels.getOrPut(parent) { ArrayList() }.add(node.label)
        }
        return labels
    }

    /** Case- and diacritic-insensitive folding: lower-cases, decomposes
     *  and drops the combining marks. */
    private fun strip(text: String): String {
        // Lower-casing before NFD means the marks split off from upper-case letters are dropped
        // too.
        val folded = text.lowercase()
        return Normalizer.normalize(folded, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
    }

    /** German spelling-out (ä→ae, ö→oe, ü→ue, ß→ss), then folded like
     *  [strip]. */
    private fun spellOut(text: String): String {
        // NFC first joins a decomposed u plus combining diaeresis into ü, so the replacements
        // catch it. Lower-casing before replacing turns Ä into ä.
        val folded = Normalizer.normalize(text, Normalizer.Form.NFC).lowercase()
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
        return strip(folded)
    }

    private val COMBINING_MARKS = "\\p{Mn}+".toRegex()

    /**
     * Recency score: full bright (1.0) within [RECENT_DAYS], then a
     * linear fade down to 0 at [FADE_DAYS].
     */
    fun recency(lastAt: Long, now: Long): Float {
        // The age is converted to Double before dividing so fractional days count. A future lastAt
        // gives a negative age and therefore 1.
        val ageDays = (now - lastAt).toDouble() / DAY_MS
        if (ageDays <= RECENT_DAYS) return 1f
        // At 48.5 days this gives 1 − 41.5 / 83 = 0.5. Past 90 days the result goes negative and
        // is clamped to 0.
        return (1.0 - (ageDays - RECENT_DAYS) / (FADE_DAYS - RECENT_DAYS))
            .toFloat().coerceIn(0f, 1f)
    }

    /** Weight from the recording count: √-normalised to the sibling
     *  maximum, so a single strong spike can't flatten every other node
     *  to invisibility. 0 when either count is not positive. */
    fun weight(count: Int, maxCount: Int): Float {
        if (maxCount <= 0 || count <= 0) return 0f
        // The count is capped at maxCount, so the ratio never exceeds 1. With count 4 and max 16,
        // √0.25 gives 0.5, where a linear scale would give 0.25.
        return sqrt(count.coerceAtMost(maxCount).toFloat() / maxCount)
    }

    private const val ELLIPSIS = "…"

    /** Default label budget in chars for [cutLabel]. */
    const val LABEL_CHARS = 19

    /** Cuts the trimmed [label] to [max] chars including an ellipsis. */
    fun cutLabel(label: String, max: Int = LABEL_CHARS): String {
        val text = label.trim()
        if (text.length <= max) return text
        val budget = max - 1 // room for the ellipsis
        // Never separate a high/low surrogate pair — a broken pair
        // renders as tofu.
        val safeBudget = if (budget > 0 && text[budget - 1].isHighSurrogate()) budget - 1 else budget
        val cut = text.substring(0, safeBudget)
        // Trailing spaces are dropped so the ellipsis never follows a space, which can leave the
        // result shorter than max.
        return cut.trimEnd() + ELLIPSIS
    }

    /** Summary status badge: no summary → nothing; stale summary →
     *  stale; else current. */
    fun summaryState(theme: MindNode): SummaryState = when {
        // A blank summary counts as NONE even when summaryStale is set.
        theme.summary.isNullOrBlank() -> SummaryState.NONE
        theme.summaryStale -> SummaryState.STALE
        else -> SummaryState.CURRENT
    }

    /** The topics a detail screen may show: sub-topics that just
     *  repeat their theme are dropped. */
    fun visibleTopics(
        theme: MindNode,
        topics: List<MindNodeItem>,
    ): List<MindNodeItem> = topics.filterNot { repeatsTheme(theme, it.node) }

    /** Does this node merely restate the theme it sits under? */
    fun repeatsTheme(theme: MindNode, topic: MindNode): Boolean =
        (theme.matchKey.isNotBlank() && topic.matchKey == theme.matchKey) ||
            topic.label.trim().equals(theme.label.trim(), ignoreCase = true)

    /**
     * Groups links by the recording they came from, in first-seen
     * order: each recording carries its latest recordedAt and one
     * topic entry per link.
     */
    fun byRecording(
        links: List<MindLink>,
        labelOf: (String) -> String?,
    ): List<RecordingPoints> =
        links.groupBy { it.sessionId }.map { (sessionId, ofRecording) ->
            RecordingPoints(
                sessionId = sessionId,
                recordedAt = ofRecording.maxOf { it.recordedAt },
                topics = ofRecording.map {
                    TopicPoints(
                        topicId = it.topicId,
                        label = labelOf(it.topicId),
                        points = it.points,
                        segmentIds = it.segmentIds,
                    )
                },
            )
        }

    /**
     * Distinct recordings behind a link set, each with its latest
     * recordedAt, newest first.
     */
    fun recordingsOf(links: List<MindLink>): List<Pair<String, Long>> {
        val dates = LinkedHashMap<String, Long>()
        for (link in links) {
            val known = dates[link.sessionId]
            // Keeps the latest date per session; on a tie the existing date stays. Updating an
            // existing key keeps its first-seen position in the LinkedHashMap.
            if (known != null && link.recordedAt <= known) continue
            dates[link.sessionId] = link.recordedAt
        }
        // The sort is stable, so recordings with equal dates stay in first-seen order.
        return dates.entries.sortedByDescending { it.value }
            .map { it.key to it.value }
    }

    /** At least 40 characters of text over **complete** segments. */
    fun hasEnoughTranscript(segments: List<TranscriptionSegment>): Boolean {
        var chars = 0
        for (segment in segments) {
            if (segment.isComplete) {
                // Only spaces are trimmed, not tabs or newlines. The loop stops as soon as 40
                // chars are reached.
                chars += segment.text.trim(' ').length
                if (chars >= 40) return true
            }
        }
        return false
    }

    /** Whether the page has something to draw: the root counts its
     *  themes (totalThemes), other pages their scene's children. */
    fun hasDrawing(page: MapPage, scene: MapScene?): Boolean {
        if (scene == null) return false
        // The root counts as drawable while totalThemes > 0, even if its scene has no children.
        return if (page is MapPage.Root) page.totalThemes > 0 else scene.children.isNotEmpty()
    }

    /**
     * The root level: the first [CANVAS_NODES] themes around the
     * central "you" node; the rest are counted as hidden.
     */
    fun rootScene(
        themes: List<MindNodeItem>,
        recordings: Int,
        now: Long,
    ): MapScene {
        val shown = themes.take(CANVAS_NODES)
        // The 0 fallback only applies to an empty list, which maps to no children, so weight is
        // never called with it.
        val maxReinforcement = shown.maxOfOrNull { it.recordingCount } ?: 0
        val center = MapNode(
            key = ROOT_KEY,
            kind = MapNodeKind.YOU,
            label = MapLabel.You,
            recordings = recordings,
            lastAt = null,
            weight = 1f,
            recency = 1f,
        )
        val children = shown.map { item ->
            MapNode(
                key = item.node.id,
                kind = MapNodeKind.THEME,
                label = MapLabel.Text(item.node.label),
                recordings = item.recordingCount,
                lastAt = item.lastRecordedAt,
                weight = weight(item.recordingCount, maxReinforcement),
                recency = recency(item.lastRecordedAt, now),
                pinned = item.node.pinned,
                target = MapTarget.Node(item.node.id),
            )
        }
        return MapScene(
            centre = center,
            children = children,
            hidden = themes.size - shown.size,
        )
    }

    /**
     * The theme level. Topics come first in the shared [CANVAS_NODES]
     * budget; recordings fill the remaining slots.
     */
    fun themeScene(
        theme: MindNode,
        topics: List<MindNodeItem>,
        recordings: List<Pair<String, Long>>,
        titles: Map<String, RecordingTitle>,
        now: Long,
    ): MapScene {
        val shownTopics = topics.take(CANVAS_NODES)
        // At most 40 topics are shown, so this is never negative. With 35 topics, 5 recordings
        // fit; with 40 or more topics, no recordings are shown.
        val shownRecordingSlots = (CANVAS_NODES - shownTopics.size)
        val shownRecordings = recordings.take(shownRecordingSlots)
        val maxReinforcement = shownTopics.maxOfOrNull { it.recordingCount } ?: 1
        // newest and the centre's recordingCount cover all recordings, not only the shown ones.
        val newest = recordings.maxOfOrNull { it.second }

        val center = MapNode(
            key = theme.id,
            kind = MapNodeKind.THEME,
            label = MapLabel.Text(theme.label),
            // Reinforcement = number of recordings behind the theme.
            recordings = recordings.size,
            lastAt = newest,
            weight = 1f,
            recency = newest?.let { recency(it, now) } ?: 1f,
            pinned = theme.pinned,
        )

        val topicNodes = shownTopics.map { item ->
            MapNode(
                key = item.node.id,
                kind = MapNodeKind.TOPIC,
                label = MapLabel.Text(item.node.label),
                recordings = item.recordingCount,
                lastAt = item.lastRecordedAt,
                weight = weight(item.recordingCount, maxReinforcement),
                recency = recency(item.lastRecordedAt, now),
                target = MapTarget.Node(item.node.id),
            )
        }

        val recordingNodes = shownRecordings.map { (sessionId, recordedAt) ->
            recordingNode(sessionId, recordedAt, titles, now)
        }

        return MapScene(
            centre = center,
            children = topicNodes + recordingNodes,
            leadCount = shownTopics.size.coerceAtLeast(1),
            hidden =
                (topics.size + recordings.size) - (topicNodes.size + recordingNodes.size),
        )
    }

    /**
     * The topic level: its recordings around the topic.
     */
    fun topicScene(
        topic: MindNode,
        recordings: List<Pair<String, Long>>,
        titles: Map<String, RecordingTitle>,
        now: Long,
    ): MapScene {
        val shown = recordings.take(CANVAS_NODES)
        val newest = recordings.maxOfOrNull { it.second }
        val center = MapNode(
            key = topic.id,
            kind = MapNodeKind.TOPIC,
            label = MapLabel.Text(topic.label),
            recordings = recordings.size,
            lastAt = newest,
            weight = 1f,
            recency = newest?.let { recency(it, now) } ?: 1f,
        )
        val children = shown.map { (sessionId, recordedAt) ->
            recordingNode(sessionId, recordedAt, titles, now)
        }
        return MapScene(
            centre = center,
            children = children,
            hidden = recordings.size - shown.size,
        )
    }

    /**
     * The recording level: the one recording's node plus the topics
     * its points file under; each topic carries the recording's points
     * of that topic as rays.
     */
    fun recordingScene(
        sessionId: String,
        title: RecordingTitle,
        recordedAt: Long,
        topics: List<MindSessionTopic>,
        now: Long,
    ): MapScene {
        val recencyScore = recency(recordedAt, now)
        val center = MapNode(
            key = sessionId,
            kind = MapNodeKind.RECORDING,
            label = MapLabel.Recording(title),
            recordings = 1,
            lastAt = recordedAt,
            weight = 1f,
            recency = recencyScore,
            target = MapTarget.RecordingPage(sessionId),
        )
        val children = topics.map { topic ->
            val firstSegment = topic.link.segmentIds.firstOrNull()
            // Ray ids are the topic id plus the point index, unique within one topic. Every ray of
            // a topic targets the same first segment, or null when the link cites none.
            val rays = topic.link.points.mapIndexed { index, point ->
                MapNode(
                    key = "${topic.topic.id}#$index",
                    kind = MapNodeKind.POINT,
                    label = MapLabel.Text(point),
                    recordings = 1,
                    lastAt = recordedAt,
                    weight = 0f,
                    recency = recencyScore,
                    // A tap on a ray jumps to the topic's first cited
                    // segment in the recording.
                    target = MapTarget.RecordingPage(
                        sessionId,
                        segmentId = firstSegment,
                    ),
                )
            }
            MapNode(
                key = topic.topic.id,
                kind = MapNodeKind.TOPIC,
                label = MapLabel.Text(topic.topic.label),
                recordings = 1,
                lastAt = recordedAt,
                weight = 1f,
                recency = recencyScore,
                target = MapTarget.Node(topic.topic.id),
                // The topic's rays hang off its node.
                children = rays,
            )
        }
        return MapScene(
            centre = center,
            children = children,
            twoLevel = true,
        )
    }

    private fun recordingNode(
        sessionId: String,
        recordedAt: Long,
        labels: Map<String, RecordingTitle>,
        now: Long,
    ): MapNode {
        // The prefix keeps these ids apart from theme and topic ids. The recording-level centre
        // uses the bare sessionId instead.
        val key = RECORDING_KEY_PREFIX + sessionId
        // Unknown title: an empty text label.
        return MapNode(
            key = key,
            kind = MapNodeKind.RECORDING,
            label = labels[sessionId]?.let { MapLabel.Recording(it) } ?: MapLabel.Text(""),
            recordings = 1,
            lastAt = recordedAt,
            weight = 0f,
            recency = recency(recordedAt, now),
            target = MapTarget.RecordingMap(sessionId),
        )
    }
}
