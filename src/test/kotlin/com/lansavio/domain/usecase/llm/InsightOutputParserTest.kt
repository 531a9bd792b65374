package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.RecordingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InsightOutputParserTest {
    private val keys = InsightFormat.Keys.ENGLISH

    @Test
    fun aJsonNoteBecomesTitlePointLinesAndTasks() {
        val answer = """
            <think>The user wants notes.</think>
            ```json
            {"title": "Heating repair", "points": ["- The landlord fixes the heating this month", "", "The rent stays the same until March"],
             "action_items": ["Send the photos of the window"]}
            ```
        """.trimIndent()
        val parsed = InsightOutputParser.parse(answer, RecordingMode.SHORT_MEETING, keys, AnswerChecks())
        assertEquals("Heating repair", parsed.title)
        assertEquals("- The landlord fixes the heating this month\n- The rent stays the same until March", parsed.content)
        assertEquals("[\"Send the photos of the window\"]", parsed.tasks)
        assertEquals(3, parsed.keptLines)
        assertTrue(parsed.hasPoint)
        assertEquals(1, parsed.emptyLines)
        assertEquals(1, parsed.droppedLines)
    }

    @Test
    fun genericTitlesEchoesAndEmptyNotesAreDropped() {
        val instruction = "Write down what was said as your own notes"
        val answer = """{"title": "Summary", "points": ["$instruction", "Buy new tyres before the trip"]}"""
        val parsed = InsightOutputParser.parse(answer, RecordingMode.SIMPLE_LISTENING, keys, AnswerChecks(listOf(instruction)))
        assertNull(parsed.title)
        assertEquals(1, parsed.genericTitles)
        assertEquals("- Buy new tyres before the trip", parsed.content)
        assertEquals(1, parsed.echoes + parsed.ruleEchoes)

        val empty = InsightOutputParser.parse("""{"title": "Notes", "points": []}""", RecordingMode.SIMPLE_LISTENING, keys, AnswerChecks())
        assertTrue(empty.isEmpty())
        assertFalse(empty.hasPoint)
    }

    @Test
    fun translationsStayPlainLinesAndJsonFieldsAreRead() {
        val parsed = InsightOutputParser.parse("Good morning.\n\nThe shelves arrive on Tuesday.", RecordingMode.REAL_TIME_TRANSLATION, keys, AnswerChecks())
        assertEquals("Good morning.\nThe shelves arrive on Tuesday.", parsed.content)
        assertNull(parsed.tasks)
        assertEquals("Rent", InsightOutputParser.extractJsonField("Here: {\"summary\": \" Rent \"} done", "summary"))
        assertNull(InsightOutputParser.extractJsonField("no json here", "summary"))
    }
}
