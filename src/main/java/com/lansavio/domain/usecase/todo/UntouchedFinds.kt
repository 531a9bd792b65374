package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import com.lansavio.domain.repository.TodoRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * How long after its creation an item may still be updated and count as
 * untouched.
 *
 * The window is small on purpose, so that updates landing just after the
 * item was written do not make it look edited.
 */
const val UNTOUCHED_MS = 5_000L

/** An item is untouched while its last update lies within [UNTOUCHED_MS] of its creation. */
val Todo.isUntouched: Boolean get() = updatedAt <= createdAt + UNTOUCHED_MS

/**
 * Finds a session's untouched items, and takes them away when the user
 * agrees.
 *
 * Owns no state: [Finds] is a snapshot for the caller to decide on, and
 * every removal goes through [TodoActions].
 */
class UntouchedFinds(
    private val todos: TodoRepository,
    private val actions: TodoActions,
) {

    /** A snapshot of one cleanup run, and the numbers its prompt shows. */
    data class Finds(
        /** Ids of the items to remove if the user agrees. */
        val untouched: Set<String>,
        /** Items held by the note that are not candidates for removal. */
        val touched: Int,
    )

    /**
     * Reads the current note once and reports what a cleanup would find.
     */
    suspend fun of(sessionId: String): Finds {
        /**
         * Only the first emission is read, so the result is a snapshot that later changes to the
         * note do not update.
         */
        val all = todos.observeForSession(sessionId).first()
        /**
         * An item created at 1,000 and updated at 6,000 counts as untouched; updated at 6,001 it
         * does not.
         */
        val untouched = all.filter { it.isUntouched }.mapTo(mutableSetOf()) { it.id }
        return Finds(untouched = untouched, touched = all.size - untouched.size)
    }

    /**
     * Removes [ids], re-filtering against a fresh snapshot immediately before
     * deleting, so an item touched since [of] ran survives.
     *
     * @return How many items were actually removed.
     */
    suspend fun takeAway(
        sessionId: String,
        ids: Set<String>,
        source: TodoSource,
    ): Int {
        var removed = 0
        try {
            val all = todos.observeForSession(sessionId).first()
            // Ids no longer in the note, or updated since the snapshot, are skipped without error.
            all.filter { it.id in ids && it.isUntouched }.forEach {
                actions.delete(it.id, source)
                // Counted only after delete returns, so an item whose delete throws is not
                // included.
                removed++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best effort: report what was removed before the failure.
        }
        return removed
    }
}
