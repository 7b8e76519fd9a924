/*
 * Room row for one media item of a zone; its nullable localPath can be rewritten by mediaId
 * through updateLocalPath.
 */
package com.evdatec.signage.roomdatabase.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "compositions_medias")
data class CompositionMedias(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val mediaId: Int,
    val title: String,
    val remoteUrl: String,
    val localPath: String?,
    val duration: Int,
    val zoneId: Int
)
