/*
 * Room access to stored positions: insert one row, read every row, or delete one row, which Room
 * matches by its primary key.
 */
package dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import entity.PositionEntity

@androidx.room.Dao
interface Dao {
    @Insert
    fun insert(position: PositionEntity)

    @Query("SELECT * FROM PositionEntity")
    fun getAll(): List<PositionEntity>

    @Delete
    fun delete(position: PositionEntity)
}
