package com.lansavio.domain.usecase.sync

/**
 * The heard segments a note may read, with their word count. The joined text is kept to about the
 * last [maxChars] characters, trimmed as segments are added rather than all at once.
 */
internal class HeardSinceNote(private val maxChars: Int) {

    var words: Int = 0
        private set

    val segments: List<HeardSegment>
        get() = kept

    private val kept = mutableListOf<HeardSegment>()
    private var joinedLength = 0

    /**
     * Joined length at which the oldest segments are dropped: twice [maxChars] at first, then
     * [maxChars] past what was kept.
     */
    private var dropAt = maxChars * 2

    fun add(segment: HeardSegment) {
        kept.add(segment)
        // Blank segments are kept in order but add no length and no words.
        if (segment.text.isBlank()) return
        // The +1 counts the space that joins this text to the next one.
        joinedLength += segment.text.length + 1
        words += wordsIn(segment.text)
        // Trimming runs only at dropAt, not on every add.
        if (joinedLength >= dropAt) dropUnreadable()
    }

    fun clear() {
        kept.clear()
        joinedLength = 0
        words = 0
        dropAt = maxChars * 2
    }

    /**
     * Drops the oldest non-blank segments, keeping the shortest tail whose text reaches [maxChars]
     * characters, then recounts.
     */
    private fun dropUnreadable() {
        // texts is never empty here, since this runs only right after a non-blank add.
        val texts = kept.map { it.text }.filter { it.isNotBlank() }
        val trailing = texts.last().length - texts.last().trimEnd().length
        // Walks back from the newest text; the tail's outer whitespace doesn't count.
        var offset = -1
        var cut = 0
        for (i in texts.indices.reversed()) {
            offset += texts[i].length + 1
            val gap = texts[i].length - texts[i].trimStart().length
            // For example, with maxChars 10 and four 4-char texts, the walk reaches 14 at the
            // second text, so cut is 1.
            if (offset - gap - trailing >= maxChars) {
                cut = i
                break
            }
        }
        var skipped = 0
        val iterator = kept.iterator()
        while (skipped < cut && iterator.hasNext()) {
            // Blank segments before the cut are stepped over and stay.
            if (iterator.next().text.isBlank()) continue
            iterator.remove()
            skipped++
        }
        joinedLength = kept.sumOf { if (it.text.isBlank()) 0 else it.text.length + 1 }
        words = kept.sumOf { wordsIn(it.text) }
        // The next trim waits until maxChars more joined characters arrive.
        dropAt = joinedLength + maxChars
    }
}
