/*
 * Room row for one zone: its zoneId, its name, and a position and size stored as doubles; medias
 * join to it by zoneId.
 */
package com.evdatec.signage.roomdatabase.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "compositions_details")
data class CompositionsDetails(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val zoneId: Int,
    val zoneName: String,
    val zoneX: Double,
    val zoneY: Double,
    val zoneWidth: Double,
    val zoneHeight: Double
)
