/*
 * Room access to both composition tables, where a media belongs to a zone only through a matching
 * zoneId value.
 */
package com.evdatec.signage.roomdatabase.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evdatec.signage.roomdatabase.model.CompositionMedias
import com.evdatec.signage.roomdatabase.model.CompositionsDetails

@Dao
interface CompositionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCompositions(compositionsDetails: CompositionsDetails): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedias(medias: List<CompositionMedias>)

    @Query("SELECT * FROM compositions_details")
    suspend fun getAllZones(): List<CompositionsDetails>

    /**
     * This query does not suspend, so it must run off the main thread.
     */
    @Query("SELECT * FROM compositions_details")
    fun getAllCompositionsDetails(): List<CompositionsDetails>

    @Query("SELECT * FROM compositions_medias WHERE zoneId = :zoneId")
    suspend fun getMediasForZone(zoneId: Int): List<CompositionMedias>

    @Query("DELETE FROM compositions_details")
    fun deleteCompositionsDetails()

    @Query("DELETE FROM compositions_medias")
    fun deleteCompositionsMedias()

    /**
     * Sets localPath on every row sharing that mediaId, and passing null clears it.
     */
    @Query("UPDATE compositions_medias SET localPath = :localPath WHERE mediaId = :mediaId")
    suspend fun updateLocalPath(mediaId: Int, localPath: String?)

}
