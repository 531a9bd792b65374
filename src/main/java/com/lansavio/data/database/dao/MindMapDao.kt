package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lansavio.data.database.entity.MindLinkEntity
import com.lansavio.data.database.entity.MindNodeEntity
import kotlinx.coroutines.flow.Flow

/**
 * DAO for the cross-session mind map: the taxonomy tree (`mind_node_table`), the links back to
 * sessions (`mind_map_links`) and the per-session mapping state (`mind_map_skips`).
 *
 * Hierarchy invariants — depth ≤ 2, topics are leaves of themes, no orphans — are enforced **in
 * the DAO**, not in convention: [upsertNode] refuses invalid parents, [link] refuses links to
 * non-topics (attaching to a theme is structurally impossible), and [cleanup] sweeps empties.
 */
@Dao
abstract class MindMapDao {
    companion object {
        /** Maximum number of ids bound in a single query. */
        const val MAX_BOUND_IDS = 500

        /**
         * These values must match the 'THEME' and 'TOPIC' literals used in the queries.
         */
        const val THEME = "THEME"
        const val TOPIC = "TOPIC"
    }

    @Query("SELECT * FROM mind_node_table")
    abstract suspend fun getAllNodes(): List<MindNodeEntity>

    @Query("SELECT * FROM mind_node_table")
    abstract fun observeAllNodes(): Flow<List<MindNodeEntity>>

    @Query("SELECT * FROM mind_node_table WHERE id = :id LIMIT 1")
    abstract suspend fun getNode(id: String): MindNodeEntity?

    @Query("SELECT * FROM mind_node_table WHERE id = :id LIMIT 1")
    abstract fun observeNode(id: String): Flow<MindNodeEntity?>

    /** All themes, a stale summary included, with their live-topic count. */
    @Query(
        """
        SELECT t.*, COUNT(DISTINCT CASE WHEN c.is_stale = 0 THEN l.session_id END) AS recordingCount,
               COALESCE(MAX(CASE WHEN c.is_stale = 0 THEN s.createdAt END), 0) AS lastRecordedAt
        FROM mind_node_table t
        LEFT JOIN mind_node_table c ON c.parent_id = t.id
        LEFT JOIN mind_map_links l ON l.node_id = c.id
        LEFT JOIN transcription_sessions s ON s.id = l.session_id
        WHERE t.kind = 'THEME'
        GROUP BY t.id
        ORDER BY MAX(t.pinned, MAX(CASE WHEN c.is_stale = 0 THEN c.pinned ELSE 0 END)) DESC, COUNT(c.id) DESC, t.updated_at DESC
        """,
    )
    /**
     * The LEFT JOIN keeps themes with no topics, with a count of 0. CASE yields NULL for
     * stale topics, and COUNT skips NULLs.
     */
    abstract fun observeThemes(): Flow<List<MindNodeCountRow>>

    /** Live topics of a theme, each with its recording count. */
    @Query(
        """
        SELECT t.*, COUNT(DISTINCT l.session_id) AS recordingCount,
               COALESCE(MAX(s.createdAt), 0) AS lastRecordedAt
        FROM mind_node_table t
        LEFT JOIN mind_map_links l ON l.node_id = t.id
        LEFT JOIN transcription_sessions s ON s.id = l.session_id
        WHERE t.parent_id = :parentId AND t.kind = 'TOPIC' AND t.is_stale = 0
        GROUP BY t.id
        ORDER BY t.pinned DESC, t.updated_at DESC
        """,
    )
    abstract fun observeChildren(parentId: String): Flow<List<MindNodeCountRow>>

    @Query(
        """
        SELECT l.*, s.createdAt AS recordedAt
        FROM mind_map_links l
        JOIN transcription_sessions s ON s.id = l.session_id
        WHERE l.node_id = :nodeId
        ORDER BY l.date_created DESC
        """,
    )
    /**
     * The inner join drops links whose session is gone.
     */
    abstract fun observeLinks(nodeId: String): Flow<List<MindLinkRow>>

    @Query(
        """
        UPDATE mind_node_table
        SET label = :label, match_key = :matchKey, parent_id = :parentId, updated_at = :updatedAt
        WHERE id = :id
        """,
    )
    abstract suspend fun updateNode(
        id: String,
        label: String,
        matchKey: String,
        parentId: String?,
        updatedAt: Long,
    )

    @Query("UPDATE mind_node_table SET pinned = :pinned WHERE id = :id")
    abstract suspend fun setPinned(id: String, pinned: Boolean)

    @Query("UPDATE mind_node_table SET summary = :summary, summary_at = :at WHERE id = :id")
    abstract suspend fun setSummary(id: String, summary: String?, at: Long)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertNode(node: MindNodeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertOrReplaceLink(link: MindLinkEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM mind_node_table WHERE id = :id AND kind = 'TOPIC')")
    abstract suspend fun isTopic(id: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM mind_node_table WHERE id = :id AND kind = 'THEME')")
    abstract suspend fun isTheme(id: String): Boolean

    /**
     * Inserts or updates [node] only when it keeps the hierarchy valid; returns whether it was written.
     * A theme is always stored without a parent; a topic is refused unless its parent is a theme.
     */
    @Transaction
    open suspend fun upsertNode(node: MindNodeEntity): Boolean {
        val existing = getNode(node.id)
        val kind = existing?.kind ?: node.kind
        val parentId = when {
            // Themes are roots: never attach one under a parent.
            kind == THEME -> null
            // Topics always live under a theme.
            node.parentId == null -> return false
            // Kind comes from the stored row when there is one, so an upsert never turns a theme
            // into a topic or back. A topic whose new parent is missing or not a theme is refused
            // without touching the stored row.
            !isTheme(node.parentId) -> return false
            else -> node.parentId
        }
        if (existing != null) {
            // Summary, pin and stale flag are left as stored; only label, match key, parent and
            // time change.
            updateNode(node.id, node.label, node.matchKey, parentId, node.updatedAt)
            return true
        }
        if (kind == THEME) {
            insertNode(node.copy(parentId = null))
        } else {
            // A new topic starts without summary, pin or stale flag.
            insertNode(
                node.copy(
                    parentId = parentId,
                    summary = null,
                    summaryUpdatedAt = null,
                    pinned = false,
                    summaryStale = false,
                ),
            )
        }
        return true
    }

    /** Inserts a link only when [MindLinkEntity.nodeId] is an existing topic (leaf rule). */
    @Transaction
    open suspend fun link(entity: MindLinkEntity): Boolean {
        if (!isTopic(entity.nodeId)) return false
        if (!sessionExists(entity.sessionId)) return false
        // REPLACE overwrites a link that conflicts on a unique key instead of failing.
        insertOrReplaceLink(entity)
        // The session now yields a topic, so its skip marker goes and it can be reconsidered
        // later.
        deleteSkipOfSession(entity.sessionId)
        return true
    }

    /**
     * Uses the same session join as observeLinks, so a link is only made to a session that will
     * be shown.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM transcription_sessions WHERE id = :sessionId)")
    abstract suspend fun sessionExists(sessionId: String): Boolean

    @Query("UPDATE mind_node_table SET is_stale = 1 WHERE id IN (:ids)")
    abstract suspend fun markStaleRows(ids: List<String>)

    @Transaction
    open suspend fun markStale(ids: Collection<String>) {
        // Duplicates are dropped, then ids are bound at most 500 per statement to stay under
        // SQLite's bound-parameter limit. For example, 1200 ids run as 500, 500 and 200, all
        // inside one transaction.
        for (chunk in ids.distinct().chunked(MAX_BOUND_IDS)) {
            markStaleRows(chunk)
        }
    }

    /** Marks the themes whose topics are linked to the session as stale. */
    @Query(
        """
        UPDATE mind_node_table
        SET is_stale = 1
        WHERE kind = 'THEME'
          AND id IN (SELECT t.parent_id FROM mind_node_table t
                     JOIN mind_map_links l ON l.node_id = t.id
                     WHERE l.session_id = :sessionId)
        """,
    )
    abstract suspend fun markThemesOfSessionStale(sessionId: String)

    /** Removes the session from the map: stales its themes, drops its links and its skip marker. */
    @Transaction
    open suspend fun forgetSession(sessionId: String) {
        // Must run before the links are deleted, because it finds the themes through the session's
        // links.
        markThemesOfSessionStale(sessionId)
        deleteLinksOfSession(sessionId)
        deleteSkipOfSession(sessionId)
    }

    /**
     * Sweeps empties: topics without a live link ([deleteTopicsWithoutLinks]), then themes
     * without topics ([deleteThemesWithoutTopics]).
     */
    @Transaction
    open suspend fun cleanup() {
        // Topics go first so a theme emptied by that sweep is removed in the same pass.
        deleteTopicsWithoutLinks()
        deleteThemesWithoutTopics()
    }

    /** DB Delete: removes the session row, then sweeps orphaned empties. */
    @Transaction
    open suspend fun deleteSessionAndTidyMap(sessionId: String) {
        // Stales the themes while the session row and its links are still in place, before the row
        // is deleted and the map swept.
        markThemesOfSessionStale(sessionId)
        deleteSessionRow(sessionId)
        cleanup()
    }

    /** DB Delete All: removes every session, then sweeps the map. */
    @Transaction
    open suspend fun deleteAllSessionsAndMap() {
        deleteAllSessionRows()
        cleanup()
    }

    /** Ids of sessions with at least [minChars] of unmapped text that are not marked as skipped. */
    @Query(
        """
        SELECT s.id FROM transcription_sessions s
        WHERE NOT EXISTS (SELECT 1 FROM mind_map_skips k WHERE k.session_id = s.id)
          AND NOT EXISTS (SELECT 1 FROM mind_map_links l WHERE l.session_id = s.id)
          AND (SELECT COALESCE(SUM(LENGTH(m.text)), 0) FROM transcription_segments m
               WHERE m.sessionId = s.id) >= :minChars
        ORDER BY s.lastModifiedAt ASC
        """,
    )
    /**
     * A session counts as unmapped while it has no link; its text is the total line length, so a
     * session with 800 chars is left out when minChars = 1000. COALESCE makes a session
     * with no lines count as 0, not NULL. Oldest-updated sessions come first.
     */
    abstract fun observeUnmappedSessionIds(minChars: Int): Flow<List<String>>

    /** Records that the session was read up to [chars] without yielding any topic. */
    @Query(
        """
        INSERT OR REPLACE INTO mind_map_skips (session_id, chars, date_created)
        VALUES (:sessionId, :chars, :now)
        """,
    )
    /**
     * The marker hides the session from observeUnmappedSessionIds until link or forgetSession
     * deletes it.
     */
    abstract suspend fun markReadWithoutTopics(sessionId: String, chars: Int, now: Long)

    @Query("DELETE FROM mind_map_links WHERE session_id = :sessionId")
    abstract suspend fun deleteLinksOfSession(sessionId: String)

    @Query("DELETE FROM mind_map_skips WHERE session_id = :sessionId")
    abstract suspend fun deleteSkipOfSession(sessionId: String)

    @Query("DELETE FROM transcription_sessions WHERE id = :sessionId")
    abstract suspend fun deleteSessionRow(sessionId: String)

    @Query("DELETE FROM transcription_sessions")
    abstract suspend fun deleteAllSessionRows()

    @Query(
        """
        DELETE FROM mind_node_table
        WHERE kind = 'TOPIC' AND id NOT IN (SELECT node_id FROM mind_map_links)
        """,
    )
    abstract suspend fun deleteTopicsWithoutLinks()

    /**
     * NOT IN works here only because every topic has a parent, which upsertNode enforces. A NULL
     * parent_id in the subquery would make the condition match no theme.
     */
    @Query(
        """
        DELETE FROM mind_node_table
        WHERE kind = 'THEME' AND id NOT IN (SELECT parent_id FROM mind_node_table WHERE kind = 'TOPIC')
        """,
    )
    abstract suspend fun deleteThemesWithoutTopics()

    @Query(
        """
        SELECT t.id AS t_id, t.kind AS t_kind, t.label AS t_label, t.match_key AS t_match_key, t.parent_id AS t_parent_id,
               t.summary AS t_summary, t.summary_at AS t_summary_at, t.is_stale AS t_is_stale, t.pinned AS t_pinned,
               t.created_at AS t_created_at, t.updated_at AS t_updated_at,
               a.id AS a_id, a.kind AS a_kind, a.label AS a_label, a.match_key AS a_match_key, a.parent_id AS a_parent_id,
               a.summary AS a_summary, a.summary_at AS a_summary_at, a.is_stale AS a_is_stale, a.pinned AS a_pinned,
               a.created_at AS a_created_at, a.updated_at AS a_updated_at,
               l.node_id AS l_node_id, l.session_id AS l_session_id, l.points AS l_points,
               l.message_ids_csv AS l_message_ids_csv, l.date_created AS l_date_created,
               s.createdAt AS recordedAt
        FROM mind_node_table t
        JOIN mind_node_table a ON a.id = t.parent_id
        JOIN mind_map_links l ON l.node_id = t.id
        JOIN transcription_sessions s ON s.id = l.session_id
        WHERE l.session_id = :sessionId AND t.is_stale = 0 AND t.kind = 'TOPIC'
        ORDER BY t.pinned DESC, t.label COLLATE NOCASE
        """,
    )
    /**
     * One row per topic this session links to, with its theme.
     */
    abstract fun observeSessionTopics(sessionId: String): Flow<List<MindSessionTopicRow>>
}
