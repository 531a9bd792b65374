package com.lansavio.domain.usecase.sync

/** What a note LLM is fed: the recent spoken transcript and the ids of the segments it came from. */
internal class NoteInput private constructor(

    val prompt: String,
    val sourceIds: List<String>,
) {

    companion object {

        /**
         * Joins the heard segments and the partial, keeping the last [maxChars] characters.
         *
         * [sourceIds] are worked out from where the cut actually fell: the segments whose words
         * start inside the kept text. Blank segments are always included.
         */
        fun of(heard: List<HeardSegment>, partial: String, maxChars: Int): NoteInput {
            val parts = heard.map { it.text } + partial
            val joined = parts.filter { it.isNotBlank() }.joinToString(" ")
            val trimmed = joined.trim()
            val prompt = trimmed.takeLast(maxChars)
            // This is where the prompt starts in joined. For example, joined " ab cd" with
            // maxChars 2 gives prompt "cd" and keptFrom 1 + 3 = 4.
            val keptFrom = (joined.length - joined.trimStart().length) + (trimmed.length - prompt.length)

            var offset = 0
            val sourceIds = heard.mapNotNull { segment ->
                if (segment.text.isBlank()) return@mapNotNull segment.id
                val start = offset + (segment.text.length - segment.text.trimStart().length)
                offset += segment.text.length + 1
                // A segment cut mid-text is left out. The partial has no id, so it is never
                // listed.
                segment.id.takeIf { start >= keptFrom }
            }
            return NoteInput(prompt, sourceIds)
        }
    }
}
