package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Parked kept-value snapshot while a redo runs. */
@Entity(tableName = "kept_before_redo")
data class KeptBeforeRedoEntity(
    @PrimaryKey val sessionId: String,
    val name: String?,
    val nameByOwner: Boolean,
    val insightStrategy: String,
    /** Park creation time. */
    val keptAt: Long,
)
