package com.lansavio.presentation.ideas

import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.Todo

/**
 * Everything the Ideas screen shows at one moment. [groups] are the ideas by
 * recording, newest first. [error] says the screen could not be trusted and
 * why — see [IdeasError].
 */
data class IdeasUiState(
    val groups: List<IdeaGroup> = emptyList(),
    val isLoading: Boolean = true,
    val error: IdeasError? = null,
) {
    val isEmpty: Boolean get() = groups.isEmpty()

    /** The idea behind [id] together with the recording it sits under, anywhere on the screen. */
    fun idea(id: String?): ListedIdea? {
        if (id == null) return null
        // If an id appears under several groups, the first group in screen order wins.
        for (group in groups) {
            val idea = group.ideas.find { it.id == id }
            if (idea != null) return ListedIdea(idea, group.recording)
        }
        return null
    }

    companion object {
        /**
         * Groups [ideas] by the recording in [recordings], newest first, and the
         * ideas newest first inside each group — with the id as tie breaker.
         * Ideas that name no known recording fall into a group without one.
         */
        fun group(
            ideas: List<Todo>,
            recordings: List<SessionListItem>,
        ): List<IdeaGroup> {
            // If two recordings share a session id, the last one wins.
            val byId =
                recordings.associate { item ->
                    item.session.id to
                        IdeaRecording(
                            sessionId = item.session.id,
                            title = item.title,
                            createdAt = item.session.createdAt,
                        )
                }
            // The id breaks ties between ideas created at the same moment, so their order stays
            // the same on every regrouping.
            val newestIdeaFirst = compareByDescending<Todo> { it.createdAt }.thenBy { it.id }
            // Groups are ordered by their newest idea, which is always ideas.first() because
            // groupBy never makes an empty group and each group is sorted first. On a tie, the
            // newer recording wins and the group without one comes last.
            return ideas
                .groupBy { idea -> idea.sessionId?.let(byId::get) }
                .map { (recording, ideas) -> IdeaGroup(recording, ideas.sortedWith(newestIdeaFirst)) }
                .sortedWith(
                    compareByDescending<IdeaGroup> { it.ideas.first().createdAt }
                        .thenByDescending { group -> group.recording?.createdAt ?: Long.MIN_VALUE }
                        .thenBy { group -> group.recording?.sessionId.orEmpty() },
                )
        }
    }
}
