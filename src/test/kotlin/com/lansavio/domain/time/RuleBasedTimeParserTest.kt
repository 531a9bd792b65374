/*
 * Tests RuleBasedTimeParser through the TimeExpressionParser interface against a fixed Berlin
 * reference time. find returns candidates that carry the resolved instant, whether a clock time
 * was given, and the matched phrase. only() also asserts that each sentence yields exactly one
 * candidate.
 */
package com.lansavio.domain.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class RuleBasedTimeParserTest {
    private val parser: TimeExpressionParser = RuleBasedTimeParser()

    // Wednesday, 16 December 2026, 10:00 in Berlin.
    private val now = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.of("Europe/Berlin"))

    private fun only(text: String): TimeCandidate = parser.find(text, now).single()

    /**
     * Builds instants in the reference year, month and zone, so expected values share now's zone
     * rules.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0) = ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, now.zone)

    @Test
    fun englishAndGermanDueTimesResolveToTheMeantInstant() {
        only("Call the landlord tomorrow at 3pm").let {
            assertEquals(at(17, 15), it.at)
            assertTrue(it.hasTime)
            assertEquals("tomorrow at 3pm", it.phrase)
        }
        assertEquals(at(18, 14, 30), only("Zahnarzt am Freitag um 14:30 Uhr").at)
        // Two hours after the 10:00 reference gives 12:00 on the same day.
        assertEquals(at(16, 12), only("Send the offer in 2 hours").at)
        // "morgen Abend" resolves to 19:00 on the next day.
        assertEquals(at(17, 19), only("Ruf sie morgen Abend an").at)
        only("Bring the keys on 24.12.").let {
            assertEquals(24, it.at.dayOfMonth)
            assertFalse(it.hasTime)
        }
    }

    @Test
    fun greetingsAndQuantitiesAreNoTimes() {
        assertTrue(parser.find("Guten Morgen zusammen!", now).isEmpty())
        assertTrue(parser.find("Buy 3 kilo apples and 2 euro stamps", now).isEmpty())
    }
}
