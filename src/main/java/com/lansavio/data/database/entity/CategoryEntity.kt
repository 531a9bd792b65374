package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Record category and its record type. */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    /** Record type of the category. */
    val mode: String,
    val sortOrder: Int,
    val createdAt: Long,
)
