package com.lansavio.domain.repository

import com.lansavio.domain.model.MindLink
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeItem
import com.lansavio.domain.model.MindSessionTopic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The consolidated mind map as a whole.
 */
interface MindMapRepository {
    /** A node's children. */
    fun children(parentId: String): Flow<List<MindNodeItem>>

    /** The themes themselves. */
    fun themes(): Flow<List<MindNodeItem>>

    /** The topics a session fed. */
    fun nodesForSession(sessionId: String): Flow<List<MindSessionTopic>>

    /** Every node in the map. */
    fun allNodes(): Flow<List<MindNode>>

    /**
     * Everything arranged right now: the first value of [allNodes].
     */
    suspend fun allNodesNow(): List<MindNode> = allNodes().first()

    /**
     * Records that [sessionId] was read without yielding topics. Default no-op so a store with
     * no use for it is unaffected.
     */
    suspend fun markReadWithoutTopics(sessionId: String, chars: Int) {}

    /** One node by id. */
    fun node(id: String): Flow<MindNode?>

    /** The links around a node. */
    fun links(nodeId: String): Flow<List<MindLink>>

    /**
     * Writes [node] exactly as it is.
     */
    suspend fun upsertNode(node: MindNode)

    /**
     * Pins or unpins one node.
     */
    suspend fun setPinned(nodeId: String, pinned: Boolean)

    /** Sets a node's summary, stamped with [at]. */
    suspend fun setSummary(nodeId: String, summary: String, at: Long)

    /** Runs [block] as one transaction. The default just runs it. */
    suspend fun <R> inTransaction(block: suspend () -> R): R = block()

    /**
     * Marks the given nodes stale.
     */
    suspend fun markStale(nodeIds: Collection<String>)

    /**
     * Links [topicId] to [sessionId] with the given points and segments. [at] is when.
     */
    suspend fun link(topicId: String, sessionId: String, points: List<String>, segmentIds: List<String>, at: Long)

    /**
     * Removes what the map holds for [sessionId].
     */
    suspend fun forgetSession(sessionId: String)

    /**
     * Which sessions have not been mapped yet.
     */
    fun unmappedSessionIds(): Flow<List<String>>

    /**
     * This has no default body, so every implementation must supply one, unlike
     * [markReadWithoutTopics] and [inTransaction].
     */
    suspend fun cleanup()

    /**
     * The interface itself never reads [MIN_TRANSCRIPT_CHARS], so enforcing the minimum is left to
     * its users.
     */
    companion object {
        /** Minimum transcript length, in characters. */
        const val MIN_TRANSCRIPT_CHARS = 40
    }
}
