/*
 * One Room row per position report. The default id of 0 lets Room assign the key on insert, and
 * PositionRequest wraps a whole row for upload.
 */
package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PositionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val date: String,
    val deviceId: String,
    val eventCode: Int,
    val latitude: Double,
    val longitude: Double,
    val positionFix: Int,
    val sourceCode: Int,
    val speed: Double,
    val direction: Int,
    val altitude: Double,
    val analogInput: Double,
    val voltage: Double,
    val batteryLevel: Int
)
