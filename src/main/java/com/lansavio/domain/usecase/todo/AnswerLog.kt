package com.lansavio.domain.usecase.todo

/** Log of the model's answers, by session. */
interface AnswerLog {

    /** Logs the todo [answer] given for [window] of [sessionId]. */
    fun todoAnswer(sessionId: String, window: Int, answer: String)

    /** Logs the [answer] given to the call tagged [call]. */
    fun answer(sessionId: String, call: String, answer: String) = Unit

    /** Clears the answers logged under [calls] for [sessionId]. */
    fun clear(sessionId: String, calls: String) = Unit

    /** Forgets every answer logged for [sessionId]. */
    fun forget(sessionId: String) = Unit

    /**
     * tag("notes", 2) gives "notes-2", which CALL matches as a whole. A negative index gives
     * "notes--2", which it doesn't.
     */
    companion object {

        /** Logs nothing. */
        val NONE = object : AnswerLog {
            override fun todoAnswer(sessionId: String, window: Int, answer: String) = Unit
        }

        /** A call tag: a call name followed by any dash-separated suffixes. */
        val CALL = Regex("""(?:notes|name|rerun)(?:-[a-z0-9]+)*""")

        /** The tag of [call] number [index]. */
        fun tag(call: String, index: Int) = "$call-$index"
    }
}
