/*
 * Adapts the Room mind map DAO to the domain repository interface. Observation methods map DAO
 * entity or row flows into domain models and suppress repeated equal lists with
 * distinctUntilChanged. Suspend writes convert domain values to entities and delegate to the DAO.
 * inTransaction lets callers group several writes into one transaction on the same database.
 */
package com.lansavio.data.repository

import androidx.room.withTransaction
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.database.dao.MindMapDao
import com.lansavio.data.database.dao.MindNodeCountRow
import com.lansavio.data.database.entity.MindLinkEntity
import com.lansavio.data.database.mapper.serializeStringList
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.domain.model.MindLink
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeItem
import com.lansavio.domain.model.MindSessionTopic
import com.lansavio.domain.repository.MindMapRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class MindMapRepositoryImpl @Inject constructor(
    private val mindMapDao: MindMapDao,
    private val database: AppDatabase,
) : MindMapRepository {
    /**
     * Themes and children both read count rows, so they share the mapItems helper below.
     */
    override fun themes(): Flow<List<MindNodeItem>> = mindMapDao.observeThemes().mapItems()
    override fun children(parentId: String): Flow<List<MindNodeItem>> =
        mindMapDao.observeChildren(parentId).mapItems()
    override fun node(id: String): Flow<MindNode?> =
        mindMapDao.observeNode(id).map { it?.toDomain() }.distinctUntilChanged()
    override fun links(nodeId: String): Flow<List<MindLink>> =
        mindMapDao.observeLinks(nodeId).map { rows -> rows.map { it.toDomain() } }.distinctUntilChanged()
    override fun nodesForSession(sessionId: String): Flow<List<MindSessionTopic>> =
        mindMapDao.observeSessionTopics(sessionId).map { rows -> rows.map { it.toDomain() } }.distinctUntilChanged()
    override fun allNodes(): Flow<List<MindNode>> =
        mindMapDao.observeAllNodes().map { nodes -> nodes.map { it.toDomain() } }.distinctUntilChanged()

    override suspend fun upsertNode(node: MindNode) {
        mindMapDao.upsertNode(node.toEntity())
    }
    override suspend fun link(
        topicId: String,
        sessionId: String,
        points: List<String>,
        segmentIds: List<String>,
        at: Long,
    ) {
        // Points and segment ids are stored as serialized strings; the caller supplies the
        // timestamp.
        mindMapDao.link(
            MindLinkEntity(topicId, sessionId, serializeStringList(points), serializeStringList(segmentIds), at),
        )
    }
    override suspend fun setSummary(nodeId: String, summary: String, at: Long) =
        mindMapDao.setSummary(nodeId, summary, at)
    override suspend fun markStale(nodeIds: Collection<String>) = mindMapDao.markStale(nodeIds)
    override suspend fun setPinned(nodeId: String, pinned: Boolean) = mindMapDao.setPinned(nodeId, pinned)
    override fun unmappedSessionIds(): Flow<List<String>> =
        mindMapDao.observeUnmappedSessionIds(40).distinctUntilChanged()
    override suspend fun forgetSession(sessionId: String) = mindMapDao.forgetSession(sessionId)
    override suspend fun cleanup() = mindMapDao.cleanup()
    override suspend fun markReadWithoutTopics(sessionId: String, chars: Int) {
        // Unlike link and setSummary, the timestamp here comes from the wall clock at call time.
        mindMapDao.markReadWithoutTopics(sessionId, chars, System.currentTimeMillis())
    }
    override suspend fun <R> inTransaction(block: suspend () -> R): R =
        database.withTransaction { block() }
    /**
     * One-shot snapshot read, for callers that cannot collect the allNodes flow.
     */
    override suspend fun allNodesNow(): List<MindNode> =
        mindMapDao.getAllNodes().map { it.toDomain() }

    private fun Flow<List<MindNodeCountRow>>.mapItems(): Flow<List<MindNodeItem>> =
        map { rows -> rows.map { it.toDomain() } }.distinctUntilChanged()
}
