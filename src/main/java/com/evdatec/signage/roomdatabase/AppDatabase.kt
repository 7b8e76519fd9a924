/*
 * Room database holding the two composition tables, reached through CompositionDao.
 */
package com.evdatec.signage.roomdatabase

import androidx.room.Database
import androidx.room.RoomDatabase
import com.evdatec.signage.roomdatabase.dao.CompositionDao
import com.evdatec.signage.roomdatabase.model.CompositionMedias
import com.evdatec.signage.roomdatabase.model.CompositionsDetails

/**
 * At version 1 with exportSchema off, Room writes no schema file; DatabaseBuilder decides how
 * version changes are handled.
 */
@Database(
    entities = [
        CompositionsDetails::class,
        CompositionMedias::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun compositionDao(): CompositionDao
}
