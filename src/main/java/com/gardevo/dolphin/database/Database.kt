package com.gardevo.dolphin.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.Dao
import entity.PositionEntity

@androidx.room.Database(
    entities = [PositionEntity::class],
    version = 1,
    exportSchema = false
)
abstract class Database: RoomDatabase() {
    abstract fun getDao(): Dao

    companion object {
        @Volatile
        private var instance: Database? = null

        private fun buildDatabase(context: Context): Database {
            // The application context keeps the singleton from holding on to the Activity or
            // Service that first asked for it.
            return Room.databaseBuilder(context.applicationContext, Database::class.java, "dolphin_native").build()
        }

        fun getInstance(context: Context): Database {
            if(instance ==  null){
                synchronized(this){
                    if (instance == null) instance = buildDatabase(context)
                }
            }
            return instance!!
        }
    }
}
