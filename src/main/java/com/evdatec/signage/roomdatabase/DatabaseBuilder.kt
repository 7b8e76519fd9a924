/*
 * Lazily creates the app_db Room database and hands the stored instance to later callers.
 */
package com.evdatec.signage.roomdatabase

import android.content.Context
import androidx.room.Room

object DatabaseBuilder {

    @Volatile
    private var instance: AppDatabase? = null

    fun getInstance(context: Context): AppDatabase {
        if (instance == null) {
            synchronized(AppDatabase::class) {
                // Using the application context keeps the database from holding an Activity, and
                // destructive fallback drops all tables when the version changes without a
                // migration.
                instance = instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_db"
                ).fallbackToDestructiveMigration().build()
            }
        }
        return instance!!
    }
}
