package com.lansavio.domain.reading

/** The spans swapped for "<IDn>" markers before translation, in the order of their numbers. */
class Placeholders(private val matches: List<String>) {

    /** [text] with each "<IDn>" marker put back to the span it stands for; unknown numbers stay. */
    fun restore(text: String): String =
        MARKER.replace(text) { m -> m.groupValues[1].toIntOrNull()?.let { matches.getOrNull(it - 1) } ?: m.value }

    companion object {
        val NONE = Placeholders(emptyList())
        private val MARKER = Regex("<ID(\\d+)>")
    }
}
